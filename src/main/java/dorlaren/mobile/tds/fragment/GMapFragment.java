/*
 * Shows vehicles, geo areas and asset history on a Google Map held in a child map fragment, and
 * keeps the user's map settings in shared preferences. onCreateView builds the map options from
 * the stored camera and map type, inserts the map fragment and asks for the map asynchronously.
 * onMapReady, or a later onAttach once the map exists, applies the traffic and building settings,
 * creates the marker and polygon layers once and wires up marker clicks. The options menu changes
 * the map type, traffic and 3D buildings on the map and in preferences. onPause writes the camera
 * back so the next onCreateView restores it, and the camera and layer methods need onMapReady to
 * have run first.
 */
package dorlaren.mobile.tds.fragment;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.maps.android.heatmaps.WeightedLatLng;

import java.util.ArrayList;
import java.util.List;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;
import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.shared.EarthPoint;
import dorlaren.mobile.tds.backend.shared.HeatMapPoint;
import dorlaren.mobile.tds.backend.shared.MapDisplayGeoArea;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;
import dorlaren.mobile.tds.map.google.GoogleMapDisplayAsset;
import dorlaren.mobile.tds.map.google.GoogleMapDisplayGeoArea;
import dorlaren.mobile.tds.map.google.layers.AssetHistoryMarkers;
import dorlaren.mobile.tds.map.google.layers.AssetLocationMarkers;
import dorlaren.mobile.tds.map.google.layers.GeoAreaPolygons;

public class GMapFragment extends MobileMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    /**
     * Request code passed to requestPermissions when both location permissions are missing, so the
     * permission result can be matched to this request.
     */
    public static final int REQUEST_LOCATION_ACCESS = 87;

    /**
     * Menu item ids: MENU_NORMAL to MENU_TERRAIN form the checkable map-type submenu, while
     * traffic and 3D buildings are separate on/off toggles.
     */
    private static final int MENU_TRAFFIC = 1;

    private static final int MENU_NORMAL = 2;

    private static final int MENU_SATELLITE = 3;

    private static final int MENU_HYBRID = 4;

    private static final int MENU_TERRAIN = 5;

    private static final int MENU_3D_BUILDINGS = 6;

    /**
     * Child map fragment created in onCreateView; it delivers the map to onMapReady.
     */
    private MapFragment mapView;

    /**
     * The four map-type items are kept so that choosing one can uncheck the other three; they are
     * assigned only when the menu was built with the map in the foreground.
     */
    private MenuItem normalMenuItem;

    private MenuItem satelliteMenuItem;

    private MenuItem hybridMenuItem;

    private MenuItem terrainMenuItem;

    /**
     * Null until onMapReady runs; methods that call it directly assume the map is ready.
     */
    private GoogleMap googleMap;

    /**
     * Overlay added by the most recent addHeatMapLayerToMap call.
     */
    private TileOverlay idleHeatMapOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the framework call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A new instance has no map yet, so on first attach this block is skipped and onMapReady
        // does the same setup; it runs only when the map arrived before this attach.
        if (googleMap != null) {

            // Apply the stored map styling preferences.
            googleMap.setTrafficEnabled(mPrefs.getBoolean(
                    getResources().getString(R.string.prefs_google_traffic), false));
            googleMap.setBuildingsEnabled(mPrefs.getBoolean(getResources().getString(
                    R.string.prefs_google_3D_buildings), false));

            // Each layer is created only once, so a repeated setup adds no second set of markers;
            // the vehicle list is replaced by whatever setVehicles returns.
            if (assetLocationLayer == null) {
                assetLocationLayer = new AssetLocationMarkers(googleMap, getActivity());
                myVehicles = assetLocationLayer.setVehicles(myVehicles);
            }

            if (geoAreaLayer == null) {
                geoAreaLayer = new GeoAreaPolygons(googleMap, getActivity());
                // When geo areas are hidden, the layer gets an empty list instead of the loaded
                // areas.
                if (showGeoAreas) {
                    geoAreaLayer.setGeoAreas(myGeoAreas);
                } else {
                    geoAreaLayer.setGeoAreas(new ArrayList<>());
                }
            }

            if (assetHistoryLayer == null) {
                assetHistoryLayer = new AssetHistoryMarkers(googleMap, getActivity());
            }

            googleMap.setOnMarkerClickListener(this);

            // Show the user's location.
            if (mPrefs.getBoolean(getResources().getString(R.string.prefs_show_location), false)) {
                // Location shows only if the preference is on and fine or coarse permission is
                // granted; if both are missing, permission is requested and the method returns
                // with the location layer left unchanged.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION_ACCESS);
                    return;
                } else {
                    googleMap.setMyLocationEnabled(true);
                }
            } else {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gmap_fragment, container, false);

        GoogleMapOptions options = new GoogleMapOptions();

        // Center on the last saved camera position, or on the home view if none was saved.
        LatLng homeView;
        // The saved center is an int in millionths of a degree, and 0 means none was saved, e.g.
        // 47500000 becomes 47.5; a saved latitude of exactly 0 also falls back to the home view.
        if (mPrefs.getInt(getResources().getString(R.string.prefs_center_lat), 0) != 0) {
            homeView = new LatLng(mPrefs.getInt(getResources().getString(R.string.prefs_center_lat),
                    0) / 1000000.0, mPrefs.getInt(
                    getResources().getString(R.string.prefs_center_lon), 0) / 1000000.0);
        } else {
            // The home view coordinates are E6 integers too, so they are also divided by
            // 1,000,000.
            homeView = new LatLng(validUser.getHomeViewModel().getCpLatE6() / 1000000.0,
                    validUser.getHomeViewModel().getCpLonE6() / 1000000.0);
        }

        // Bearing and tilt default to 0 and zoom to 7 when nothing is stored; zoom is kept as a
        // truncated int.
        CameraPosition.Builder camPosBuilder = CameraPosition.builder()
                .bearing(mPrefs.getFloat(getString(R.string.prefs_google_map_bearing), 0))
                .tilt(mPrefs.getFloat(getString(R.string.prefs_google_map_tilt), 0))
                .target(homeView)
                .zoom(mPrefs.getInt(getResources().getString(R.string.prefs_zoom_level), 7));

        options.compassEnabled(mPrefs.getBoolean(
                getResources().getString(R.string.prefs_show_compass), false));
        options.zoomControlsEnabled(true);
        options.mapToolbarEnabled(false);
        options.camera(camPosBuilder.build());
        // The stored value is a GoogleMap.MAP_TYPE_* constant.
        options.mapType(mPrefs.getInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL));

        // The options are fixed when the map fragment is created, so the stored camera and map
        // type take effect as soon as the map first appears.
        mapView = MapFragment.newInstance(options);

        FragmentTransaction fragmentTransaction =
                getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mapview, mapView, "GMapFragment");
        // commitAllowingStateLoss lets the transaction run even after the activity's state was
        // saved, at the risk that the change is lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

        MapsInitializer.initialize(getActivity());

        // onMapReady is called later with the map; until then googleMap stays null.
        mapView.getMapAsync(GMapFragment.this);

        // Vehicles default to shown and geo areas to hidden.
        showVehicles = mPrefs.getBoolean(getResources().getString(R.string.prefs_asset_layer),
            true);
        showGeoAreas = mPrefs.getBoolean(getResources().getString(R.string.prefs_geoarea_layer),
            false);

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items are added only while the map is in the foreground.
        if (mapInForeground) {
            SubMenu mapType = menu.addSubMenu("Map Types");
            // The submenu item matching the stored map type is checked, so one of the four known
            // types shows a checkmark.
            int type = mPrefs.getInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
            normalMenuItem = mapType.add(0, MENU_NORMAL, 0, "Normal").setCheckable(true).setChecked(
                    type == GoogleMap.MAP_TYPE_NORMAL);
            satelliteMenuItem = mapType.add(0, MENU_SATELLITE, 0, "Satellite").setCheckable(true)
                    .setChecked(type == GoogleMap.MAP_TYPE_SATELLITE);
            hybridMenuItem = mapType.add(0, MENU_HYBRID, 0, "Hybrid").setCheckable(true).setChecked(
                    type == GoogleMap.MAP_TYPE_HYBRID);
            terrainMenuItem = mapType.add(0, MENU_TERRAIN, 0, "Terrain").setCheckable(true)
                    .setChecked(type == GoogleMap.MAP_TYPE_TERRAIN);

            menu.add(0, MENU_TRAFFIC, 0, "Traffic").setCheckable(true).setChecked(
                mPrefs.getBoolean(getResources().getString(R.string.prefs_google_traffic), false));
            menu.add(0, MENU_3D_BUILDINGS, 0, "3D Buildings").setCheckable(true).setChecked(
                mPrefs.getBoolean(getResources().getString(R.string.prefs_google_3D_buildings),
                    false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor;

        // A map-type case does nothing if its item is already checked; otherwise it sets the map
        // type, checks only that item and stores the GoogleMap constant. Each case returns true to
        // consume the selection.
        switch (item.getItemId()) {
            case MENU_NORMAL:
                if (!item.isChecked()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    normalMenuItem.setChecked(true);
                    satelliteMenuItem.setChecked(false);
                    hybridMenuItem.setChecked(false);
                    terrainMenuItem.setChecked(false);

                    editor = mPrefs.edit();
                    editor.putInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);
                    editor.apply();
                }
                return true;

            case MENU_SATELLITE:
                if (!item.isChecked()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    normalMenuItem.setChecked(false);
                    satelliteMenuItem.setChecked(true);
                    hybridMenuItem.setChecked(false);
                    terrainMenuItem.setChecked(false);

                    editor = mPrefs.edit();
                    editor.putInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_SATELLITE);
                    editor.apply();
                }
                return true;

            case MENU_HYBRID:
                if (!item.isChecked()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    normalMenuItem.setChecked(false);
                    satelliteMenuItem.setChecked(false);
                    hybridMenuItem.setChecked(true);
                    terrainMenuItem.setChecked(false);

                    editor = mPrefs.edit();
                    editor.putInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_HYBRID);
                    editor.apply();
                }
                return true;

            case MENU_TERRAIN:
                if (!item.isChecked()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    normalMenuItem.setChecked(false);
                    satelliteMenuItem.setChecked(false);
                    hybridMenuItem.setChecked(false);
                    terrainMenuItem.setChecked(true);

                    editor = mPrefs.edit();
                    editor.putInt(getResources().getString(R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_TERRAIN);
                    editor.apply();
                }
                return true;

            // Toggles flip the checkmark first and then apply and store the new state, e.g.
            // unchecked traffic becomes checked, turned on and saved as true.
            case MENU_TRAFFIC:
                item.setChecked(!item.isChecked());
                googleMap.setTrafficEnabled(item.isChecked());

                editor = mPrefs.edit();
                editor.putBoolean(getResources().getString(R.string.prefs_google_traffic),
                        item.isChecked());
                editor.apply();
                return true;

            case MENU_3D_BUILDINGS:
                item.setChecked(!item.isChecked());
                googleMap.setBuildingsEnabled(item.isChecked());

                editor = mPrefs.edit();
                editor.putBoolean(getResources().getString(R.string.prefs_google_3D_buildings),
                        item.isChecked());
                editor.apply();
                return true;
        }

        // Unknown ids return false so other handlers can process them.
        return false;
    }

    @Override
    public void zoomToHome() {
        // Fits the camera to the home view's minimum and maximum latitude and longitude; without a
        // valid user nothing moves.
        if (validUser != null) {
            LatLngBounds homeBounds = new LatLngBounds(
                    new LatLng(validUser.getHomeViewModel().getMinLatitude(),
                            validUser.getHomeViewModel().getMinLongitude()),
                    new LatLng(validUser.getHomeViewModel().getMaxLatitude(),
                            validUser.getHomeViewModel().getMaxLongitude()));
            // A padding of 0 lets the bounds touch the edges of the map view.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(homeBounds, 0));
        }
    }

    @Override
    public void invalidateMap() {
    }

    @Override
    public void setMapCenter(EarthPoint center) {
        // Moves the camera to the point at once, without animation and without changing the zoom.
        LatLng centerAt = new LatLng(center.getLatitude(), center.getLongitude());
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(centerAt));
    }

    @Override
    public void historyPlayMode(boolean start) {
    }

    @Override
    public void compassLayerVisibilityChanged(boolean show) {
        googleMap.getUiSettings().setCompassEnabled(show);
    }

    @Override
    public void myLocationLayerVisibilityChanged(boolean show) {
        // Uses the same permission logic as onAttach; the stored show-location preference decides,
        // not the show argument.
        if (mPrefs.getBoolean(getResources().getString(R.string.prefs_show_location), false)) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION },
                        REQUEST_LOCATION_ACCESS);
                return;
            } else {
                googleMap.setMyLocationEnabled(true);
            }
        } else {
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void zoomToGeoArea(int geoareaLocalIdx) {
        // The index refers to myGeoAreas, whose entries are GoogleMapDisplayGeoArea objects built
        // by populateMapGeoAreas; the camera moves to the area's centroid and keeps its zoom.
        GoogleMapDisplayGeoArea geoArea =
                (GoogleMapDisplayGeoArea) myGeoAreas.get(geoareaLocalIdx);
        LatLng dest = geoArea.getCentroid();
        setMapCenter(new EarthPoint(dest.latitude, dest.longitude));
    }

    @Override
    public MapDisplayVehicle zoomToAsset(int assetLocalIdx) {
        // The superclass turns the index into a vehicle; this override then moves the camera to
        // that vehicle's last latitude and longitude.
        MapDisplayVehicle asset = super.zoomToAsset(assetLocalIdx);
        setMapCenter(new EarthPoint(asset.getAsset().getLat(), asset.getAsset().getLon()));
        return asset;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // Calls the asset layer's own onDestroy before the fragment's.
        if (assetLocationLayer != null) {
            assetLocationLayer.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The camera is saved only when preferences exist, a user id is stored and the map is
        // ready.
        if (mPrefs != null && mPrefs.getString(
            getResources().getString(R.string.prefs_userid), null) != null &&
            googleMap != null) {

            SharedPreferences.Editor editor = mPrefs.edit();
            if (mPrefs.getString(getString(R.string.prefs_userid), null) != null) {
                CameraPosition camPos = googleMap.getCameraPosition();
                // Latitude and longitude are stored in millionths of a degree and truncated, e.g.
                // 47.1234567 becomes 47123456; zoom is truncated too, so 12.8 comes back as 12.
                editor.putInt(getString(R.string.prefs_center_lat),
                    (int) (camPos.target.latitude * 1000000));
                editor.putInt(getString(R.string.prefs_center_lon),
                    (int) (camPos.target.longitude * 1000000));
                editor.putInt(getString(R.string.prefs_zoom_level), (int) camPos.zoom);
                editor.putFloat(getString(R.string.prefs_google_map_tilt), camPos.tilt);
                editor.putFloat(getString(R.string.prefs_google_map_bearing), camPos.bearing);
                editor.apply();
            }
        }
        super.onPause();
    }

    @Override
    protected List<MapDisplayGeoArea> populateMapGeoAreas(GeoArea[] geoAreaArray) {
        // Returns null for a null array; otherwise it builds one GoogleMapDisplayGeoArea per
        // GeoArea in the same order, so list indexes match array indexes.
        List<MapDisplayGeoArea> myGeoAreas = null;

        if (geoAreaArray != null) {

            myGeoAreas = new ArrayList<>(geoAreaArray.length);

            for (GeoArea geoArea : geoAreaArray) {
                myGeoAreas.add(GoogleMapDisplayGeoArea.createFrom(geoArea));
            }
        }

        return myGeoAreas;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored even when the fragment is not added, so a later onAttach can finish
        // the setup.
        this.googleMap = googleMap;

        // The setup needs resources and the activity, which are only available while the fragment
        // is added.
        if (isAdded()) {
            googleMap.setTrafficEnabled(mPrefs.getBoolean(
                getResources().getString(R.string.prefs_google_traffic), false));
            googleMap.setBuildingsEnabled(mPrefs.getBoolean(getResources().getString(
                R.string.prefs_google_3D_buildings), false));

            if (assetLocationLayer == null) {
                assetLocationLayer = new AssetLocationMarkers(googleMap, getActivity());
                myVehicles = assetLocationLayer.setVehicles(myVehicles);
            }

            if (geoAreaLayer == null) {
                geoAreaLayer = new GeoAreaPolygons(googleMap, getActivity());

                if (showGeoAreas) {
                    geoAreaLayer.setGeoAreas(myGeoAreas);
                } else {
                    geoAreaLayer.setGeoAreas(new ArrayList<>());
                }
            }

            if (assetHistoryLayer == null) {
                assetHistoryLayer = new AssetHistoryMarkers(googleMap, getActivity());
            }

            googleMap.setOnMarkerClickListener(this);

            // Show the user's location.
            if (mPrefs.getBoolean(getResources().getString(R.string.prefs_show_location), false)) {

                if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // When permission is requested here, the location layer stays as it was.
                    ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_ACCESS);
                } else {
                    googleMap.setMyLocationEnabled(true);
                }
            } else {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    protected List<MapDisplayVehicle> populateMapVehicles(Asset[] vehicleArray,
            DisplayableAsset[] displayableAssets) {

        // displayableAssets must be at least as long as vehicleArray, since entries are paired by
        // index. Vehicles without a formatted last report are skipped, so list indexes can differ
        // from array indexes.
        List<MapDisplayVehicle> myVehicles = null;
        if (vehicleArray != null) {

            myVehicles = new ArrayList<>(vehicleArray.length);

            for (int a = 0; a < vehicleArray.length; a++) {
                if (displayableAssets[a].getLastReportFormatted() != null) {
                    myVehicles.add(GoogleMapDisplayAsset.createFrom(vehicleArray[a],
                            displayableAssets[a]));
                }
            }
        }

        return myVehicles;
    }

    @Override
    public int getZoomLevel() {
        // Zoom is truncated, e.g. 12.8 returns 12.
        return (int) googleMap.getCameraPosition().zoom;
    }

    @Override
    public EarthPoint getMapCenter() {
        LatLng camTarget = googleMap.getCameraPosition().target;
        return new EarthPoint(camTarget.latitude, camTarget.longitude);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        GoogleMapDisplayAsset asset = null;

        // The clicked marker is matched against each vehicle's icon marker and text marker; the
        // cast expects every vehicle to be a GoogleMapDisplayAsset.
        for (MapDisplayVehicle myVehicle : myVehicles) {

            GoogleMapDisplayAsset googleAsset = (GoogleMapDisplayAsset) myVehicle;

            if (marker.equals(googleAsset.getMarker()) ||
                marker.equals(googleAsset.getTextMarker())) {
                asset = googleAsset;
                break;
            }
        }

        if (asset != null) {
            initiateAssetPopupWindow(asset);
        }

        // Returning true consumes clicks on vehicle markers; other markers get the map's default
        // click handling.
        return asset != null;
    }

    @Override
    public boolean hasInitializedMap() {
        return googleMap != null && googleMap.getCameraPosition() != null;
    }

    /**
     * Builds a weighted heat map from the given points and adds it to the map as a tile overlay.
     */
    public void addHeatMapLayerToMap(ArrayList<HeatMapPoint> events) {
        // Each point's intensity becomes its heat-map weight, and every call builds a new tile
        // provider and adds a new overlay.
        List<WeightedLatLng> weightedPoints = new ArrayList<>(events.size());

        for (HeatMapPoint point : events) {
            LatLng position = new LatLng(point.getLat(), point.getLon());
            weightedPoints.add(new WeightedLatLng(position, point.getIntensity()));
        }

        HeatmapTileProvider heatMapProvider =
                new HeatmapTileProvider.Builder().weightedData(weightedPoints).build();

        idleHeatMapOverlay = googleMap.addTileOverlay(
                new TileOverlayOptions().tileProvider(heatMapProvider));
    }
}
