/*
 * Keeps the vehicle markers on a Google map in step with whatever vehicle list it is handed.
 * setVehicles compares the new list with the vehicles already shown, matching them by asset id. A
 * matched vehicle keeps its existing markers, which are moved, turned or switched between the
 * arrow and the stopped icon. A new vehicle gets an icon marker plus a text label marker, and a
 * shown vehicle missing from the new list has both markers removed. The shown list is read by the
 * comparison and changed only afterwards in setVehicles.
 */
package dorlaren.mobile.tds.map.google.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;
import dorlaren.mobile.tds.map.AssetLocationLayer;
import dorlaren.mobile.tds.map.google.BitmapCachingFactory;
import dorlaren.mobile.tds.map.google.GoogleMapDisplayAsset;

public class AssetLocationMarkers implements AssetLocationLayer {

    private BitmapCachingFactory bitmapCachingFactory;

    private Bitmap DIRECTION_ARROW;
    private float DIRECTION_ARROW_ANCHOR_U;
    private float DIRECTION_ARROW_ANCHOR_V;

    private Bitmap STOPPED_ICON;
    private float STOPPED_ICON_ANCHOR_U;
    private float STOPPED_ICON_ANCHOR_V;

    private GoogleMap gMap;
    private List<MapDisplayVehicle> vehicles = new ArrayList<MapDisplayVehicle>();
    private MapDisplayVehicle popupMdv = null;

    protected final Context myContext;

    public AssetLocationMarkers(GoogleMap gMap, Context myContext) {
        this.myContext = myContext;

        DIRECTION_ARROW = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.direction);
        // The anchor is a fraction of the image size, aimed at the centre pixel so the marker
        // turns about its middle; for a width of 32 this is (16 - 0.5) / 32 = 0.484375, and for 33
        // integer division gives (16 - 0.5) / 33, about 0.47.
        DIRECTION_ARROW_ANCHOR_U = ((DIRECTION_ARROW.getWidth()/2)-0.5f)/DIRECTION_ARROW.getWidth();
        DIRECTION_ARROW_ANCHOR_V = ((DIRECTION_ARROW.getHeight()/2)-0.5f)/DIRECTION_ARROW.getHeight();

        STOPPED_ICON = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.stopped);
        STOPPED_ICON_ANCHOR_U = ((STOPPED_ICON.getWidth()/2)-0.5f)/STOPPED_ICON.getWidth();
        STOPPED_ICON_ANCHOR_V = ((STOPPED_ICON.getHeight()/2)-0.5f)/STOPPED_ICON.getHeight();

        this.gMap = gMap;
        bitmapCachingFactory = new BitmapCachingFactory(myContext);
    }

    //works out which vehicles to add and remove, updating the markers of vehicles already shown.
    //the result is flagged as a complete reset when none of the new vehicles was already shown.
    private AddedAndRemovedVehicles getAddsAndDeletesWithUpdate(List<MapDisplayVehicle> newItems) {
        AddedAndRemovedVehicles addedAndRemoved;
        // Stays true only when no new vehicle matches a shown one by asset id, which includes the
        // branches where either list is null or empty; the first match clears it.
        boolean completeReset = true;
        boolean changed = false;
        if (newItems != null && newItems.size() > 0 && vehicles != null && vehicles.size() != 0) {
            completeReset = true;

            //build a list of booleans.  This represents the vehicles in the local
            // vehicles list and whether or not they match a new vehicle from the new item list
            List<Boolean> isExisting = new ArrayList<Boolean>(vehicles.size());
            for (int i = 0; i < vehicles.size(); i++) {
                isExisting.add(false);
            }

            addedAndRemoved = new AddedAndRemovedVehicles(null, null);
            //for each new vehicle...
            for (GoogleMapDisplayAsset newVehicle : (List<GoogleMapDisplayAsset>) (List) newItems) {
                changed = false;
                //check to see if it exists in the existing vehicle list.
                Iterator<MapDisplayVehicle> existingList = vehicles.iterator();
                int counter = 0;
                // Stops at the first shown vehicle with the same asset id, so at most one shown
                // vehicle is updated for each new one.
                while (existingList.hasNext() && !changed) {
                    GoogleMapDisplayAsset existingVehcile = (GoogleMapDisplayAsset)existingList.next();
                    //if it does exist...
                    if (existingVehcile.getAsset().getAssetId() == newVehicle.getAsset().getAssetId()) {
                        Marker odlAssetMarker = existingVehcile.getMarker();

                        if (odlAssetMarker != null) {
                            // Old and new speeds pick the change: moving to stopped swaps in the
                            // stopped icon with no rotation, stopped to moving swaps in the arrow
                            // turned to the course, moving to moving only turns the arrow, and
                            // stopped to stopped changes neither icon nor rotation.
                            if (newVehicle.getAsset().getSpeed() == 0 && existingVehcile.getAsset().getSpeed() > 0) {
                                //if old speed != new speed, then reset the marker with the correct bitmap
                                odlAssetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(STOPPED_ICON));
                                odlAssetMarker.setRotation(0);
                            } else if (newVehicle.getAsset().getSpeed() > 0 && existingVehcile.getAsset().getSpeed() == 0) {
                                //if old speed != new speed, then reset the marker with the correct bitmap
                                odlAssetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(DIRECTION_ARROW));
                                odlAssetMarker.setRotation((float) newVehicle.getAsset().getCourse());
                            } else if (existingVehcile.getAsset().getSpeed() > 0) {
                                //if old speed > 0, then just do a rotation of the arrow
                                odlAssetMarker.setRotation((float) newVehicle.getAsset().getCourse());
                            }

                            // The shown wrapper, which owns the markers, takes the new data and
                            // the new wrapper is dropped; the speed checks above must run first
                            // because they read the old asset.
                            existingVehcile.setAsset(newVehicle.getAsset());
                            existingVehcile.setDisplayableAsset(newVehicle.getDisplayableAsset());
                            odlAssetMarker.setPosition(new LatLng(existingVehcile.getAsset().getLat(), existingVehcile.getAsset().getLon()));

                            Marker textMarker = existingVehcile.getTextMarker();
                            if (textMarker != null) {
                                textMarker.setPosition(new LatLng(existingVehcile.getAsset().getLat(), existingVehcile.getAsset().getLon()));
                            }
                        }

                        isExisting.set(counter, true);
                        changed = true;
                        if (completeReset) {
                            completeReset = false;
                        }
                    }

                    counter++;
                }

                // No shown vehicle had this asset id, so it is queued to get new markers.
                if (!changed) {
                    addedAndRemoved.addVehicle(newVehicle);
                }
            }

            // Shown vehicles no new vehicle matched are queued for removal; for shown ids [1, 2,
            // 3] and new ids [2, 4], 4 is added, 1 and 3 are removed, 2 is updated in place and
            // completeReset ends false.
            for (int i = 0; i < isExisting.size(); i++) {
                if (!isExisting.get(i)) {
                    addedAndRemoved.removeVehicle(vehicles.get(i));
                }
            }
        } else if (newItems == null || newItems.size() == 0) {
            // A copy, because setVehicles removes each of these from vehicles while iterating this
            // list, and iterating the same list would throw ConcurrentModificationException.
            addedAndRemoved = new AddedAndRemovedVehicles(null, new ArrayList<MapDisplayVehicle>(vehicles));
        } else {
            // Nothing is shown yet, so the whole new list is added as the same list object.
            addedAndRemoved = new AddedAndRemovedVehicles(newItems, null);
        }

        addedAndRemoved.setCompleteReset(completeReset);

        return addedAndRemoved;
    }

    /**
     * Synchronized so the comparison and the changes to the shown list run as one step for each
     * call.
     */
    @Override
    public synchronized List<MapDisplayVehicle> setVehicles(List<MapDisplayVehicle> newVehicles) {
        AddedAndRemovedVehicles aarv = getAddsAndDeletesWithUpdate(newVehicles);

        // Both factory calls run before the add loop below, which makes each added vehicle's text
        // bitmap from the same factory.
        if (aarv.isCompleteReset()) {
            bitmapCachingFactory.resetLengths();
        }

        if (aarv.hasVehiclesToBeAdded()) {
            bitmapCachingFactory.adjustLengthIfRequired(aarv.getVehiclesToBeAdded());
        }

        //delete items to be removed
        Iterator<MapDisplayVehicle> removedVehicleIterator = aarv.getVehiclesToBeRemoved().iterator();
        while(removedVehicleIterator.hasNext()) {
            // Each removed vehicle must have both a marker and a text marker, since both are
            // dereferenced here.
            GoogleMapDisplayAsset removedVehicle = (GoogleMapDisplayAsset)removedVehicleIterator.next();
            vehicles.remove(removedVehicle);
            removedVehicle.getMarker().remove();
            removedVehicle.getTextMarker().remove();
        }

        //add vehicles to be added.
        Iterator<MapDisplayVehicle> addedVehicleIterator = aarv.getVehiclesToBeAdded().iterator();
        while(addedVehicleIterator.hasNext()) {
            GoogleMapDisplayAsset addedVehicle = (GoogleMapDisplayAsset)addedVehicleIterator.next();

            //where actually adding asset to the map.
            MarkerOptions markerOptions = new MarkerOptions();
            // A speed of 0 gets the unrotated stopped icon; any other speed gets the arrow turned
            // to the course.
            if (addedVehicle.getAsset().getSpeed() == 0) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOPPED_ICON));
                markerOptions.anchor(STOPPED_ICON_ANCHOR_U, STOPPED_ICON_ANCHOR_V);
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DIRECTION_ARROW));
                markerOptions.anchor(DIRECTION_ARROW_ANCHOR_U, DIRECTION_ARROW_ANCHOR_V);
                markerOptions.rotation((float) addedVehicle.getAsset().getCourse());
            }

            markerOptions.position(new LatLng(addedVehicle.getAsset().getLat(),
                    addedVehicle.getAsset().getLon()));
            // A flat marker lies on the map surface, so its rotation stays relative to the map as
            // the camera turns.
            markerOptions.flat(true);

            addedVehicle.setMarker(gMap.addMarker(markerOptions));

            //add a text marker for the asset
            Bitmap text = bitmapCachingFactory.textAsBitmap(addedVehicle, addedVehicle.getTextBounds());
            MarkerOptions textMarkerOptions = new MarkerOptions();
            textMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(text));
            textMarkerOptions.position(new LatLng(addedVehicle.getAsset().getLat(),
                    addedVehicle.getAsset().getLon()));
            // Anchoring at (0, 1) puts the label's bottom-left corner on the vehicle, so the text
            // extends up and to the right of it.
            textMarkerOptions.anchor(0.0f, 1.0f);
            textMarkerOptions.flat(false);

            addedVehicle.setTextMarker(gMap.addMarker(textMarkerOptions));

            vehicles.add(addedVehicle);
        }

        // Returns the live shown list itself, so the caller sees later changes made by this class.
        return vehicles;
    }

    /**
     * Plan built by the comparison: null lists become empty lists so setVehicles can iterate
     * without null checks, while non-null lists are kept as the same objects.
     */
    private class AddedAndRemovedVehicles {
        private List<MapDisplayVehicle> vehiclesToBeAdded;
        private List<MapDisplayVehicle> vehiclesToBeRemoved;
        private boolean completeReset = false;

        private AddedAndRemovedVehicles(List<MapDisplayVehicle> vehiclesToBeAdded,
                                        List<MapDisplayVehicle> vehiclesToBeRemoved) {
            if (vehiclesToBeAdded == null) {
                this.vehiclesToBeAdded = new ArrayList<MapDisplayVehicle>();
            } else {
                this.vehiclesToBeAdded = vehiclesToBeAdded;
            }

            if (vehiclesToBeRemoved == null) {
                this.vehiclesToBeRemoved = new ArrayList<MapDisplayVehicle>();
            } else {
                this.vehiclesToBeRemoved = vehiclesToBeRemoved;
            }
        }

        public void addVehicle(MapDisplayVehicle newVehicle) {
            vehiclesToBeAdded.add(newVehicle);
        }

        public void removeVehicle(MapDisplayVehicle oldVehicle) {
            vehiclesToBeRemoved.add(oldVehicle);
        }

        public boolean hasVehiclesToBeAdded() {
            return vehiclesToBeAdded.size() > 0;
        }

        public List<MapDisplayVehicle> getVehiclesToBeAdded() {
            return vehiclesToBeAdded;
        }

        public List<MapDisplayVehicle> getVehiclesToBeRemoved() {
            return vehiclesToBeRemoved;
        }

        public boolean isCompleteReset() {
            return completeReset;
        }

        public void setCompleteReset(boolean completeReset) {
            this.completeReset = completeReset;
        }
    }

    @Override
    public void onDestroy() {
        // Passing null takes the empty-input branch, so every shown vehicle is queued for removal
        // and both of its markers are taken off the map.
        this.setVehicles(null);
    }
}
