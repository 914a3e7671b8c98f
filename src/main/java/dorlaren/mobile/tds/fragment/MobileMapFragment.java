package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;
import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.shared.AssetHistory;
import dorlaren.mobile.tds.backend.shared.EarthPoint;
import dorlaren.mobile.tds.backend.shared.MapDisplayGeoArea;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.map.AssetHistoryLayer;
import dorlaren.mobile.tds.map.AssetLocationLayer;
import dorlaren.mobile.tds.map.AssetLocationListener;
import dorlaren.mobile.tds.map.GeoAreaLayer;

/**
 * <code>MobileMapFragment</code> is the abstract parent of the map fragments. It holds the shared map state and
 * history play functionality, while methods that change map properties (like centering or zooming) are left abstract
 * for the subclasses to implement.
 */
public abstract class MobileMapFragment extends Fragment implements MediaController.MediaPlayerControl, AssetLocationListener {
	/**
	 * Listener interface used to communicate events regarding the state of the map and the need to update it.
	 */
	public interface MapFragmentListener {
		/**
		 * Called when the map view needs to be redrawn.
		 */
		public abstract void onMapViewInvalidate();

		/**
		 * Called when the history play <code>Timer</code> has advanced the position in the history and the map needs
		 * to be redrawn.
		 */
		public abstract void onMapViewInvalidateForHistoryPlay();
		
		/**
		 * Asks the content activity to show the details of the given asset
		 * 
		 * @param asset
		 *            - the asset whose details are to be shown
		 */
		public abstract void showAssetDetailsFragment(MapDisplayVehicle asset);
	}

	/**
	 * These lists start empty, not null, so the name and count methods work before any assets or
	 * geo areas arrive.
	 */
	protected List<MapDisplayVehicle> myVehicles = new ArrayList<MapDisplayVehicle>();
	protected List<MapDisplayGeoArea> myGeoAreas = new ArrayList<MapDisplayGeoArea>();
	protected List<AssetHistory> myAssetHistory = new ArrayList<AssetHistory>();
	protected AssetHistoryLayer assetHistoryLayer = null;
	protected MapFragmentListener mListener;
	protected ValidUser validUser;
	protected SharedPreferences mPrefs;
	protected boolean hasTextMessaging;
	protected boolean hasAssetMonitoring;
	protected boolean hasAssetHistory;
	protected boolean showingHistory = false;
	/**
	 * -1 means there is no saved play position. onSaveInstanceState stores the layer's live offset
	 * here, and resetCurrentOffset hands it back to the layer.
	 */
	protected int historyPlayOffset = -1;
	protected Timer assetHistoryPlayTimer;
	protected AssetLocationLayer assetLocationLayer = null;
	protected GeoAreaLayer geoAreaLayer = null;
	/**
	 * Stays true until the first onStart. setValidUser only zooms home once this is false. It is
	 * saved and restored, so a recreated fragment does not count as newly created.
	 */
	protected boolean justCreated = true;
	protected boolean showVehicles;
	protected boolean showGeoAreas;
	protected boolean mapInForeground = true;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (justCreated) {
			justCreated = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (MapFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MapFragmentCommunicationsErrorListener");
		}
	}

	/**
	 * Restores the fragment state from the saved bundle, or otherwise reads the user, feature flags, assets and
	 * displayable assets from the arguments and builds the map vehicles and geo areas from them.
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Saved state wins over the arguments. On this path myVehicles stays empty until
		// refreshVehicles supplies assets again.
		if (savedInstanceState != null) {
			validUser = savedInstanceState.getParcelable("validUser");
			showingHistory = savedInstanceState.getBoolean("showingHistory");
			historyPlayOffset = savedInstanceState.getInt("historyPlayOffset");
			myGeoAreas = savedInstanceState.getParcelableArrayList("myGeoAreas");
			showVehicles = savedInstanceState.getBoolean("showVehicles");
			showGeoAreas = savedInstanceState.getBoolean("showGeoAreas");
			mapInForeground = savedInstanceState.getBoolean("mapInForeground");
			// Feature flags are keyed by string resources, the same keys used for the arguments
			// and for onSaveInstanceState.
			hasTextMessaging = savedInstanceState.getBoolean(getResources().getString(R.string.has_text_messaging));
			hasAssetMonitoring = savedInstanceState.getBoolean(getResources().getString(R.string.has_asset_monitoring));
			hasAssetHistory = savedInstanceState.getBoolean(getResources().getString(R.string.has_asset_history));
			justCreated = savedInstanceState.getBoolean("justCreated");
		} else if (args != null) {
			validUser = args.getParcelable("validUser");
			hasTextMessaging = args.getBoolean(getResources().getString(R.string.has_text_messaging));
			hasAssetMonitoring = args.getBoolean(getResources().getString(R.string.has_asset_monitoring));
			hasAssetHistory = args.getBoolean(getResources().getString(R.string.has_asset_history));
			// Geo areas come from the application-wide MyApp.geoAreas, not from the arguments.
			// When that is null the list stays empty.
			GeoArea[] geoAreas = MyApp.geoAreas;
			if (geoAreas != null) {
				myGeoAreas = populateMapGeoAreas(geoAreas);
			}
			Asset[] assets = (Asset[]) args.getParcelableArray("assets");
			DisplayableAsset[] displayables = (DisplayableAsset[]) args.getParcelableArray("displayableAssets");
			// Vehicles are only built when assets were passed. displayables is handed on as it is,
			// even when null.
			if (assets != null) {
				myVehicles = populateMapVehicles(assets, displayables);
			}
		}
		// Set on every path because hasAssetsDisplayed and hasGeoAreasDisplayed read it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved", true);
		outState.putBoolean(getResources().getString(R.string.has_text_messaging), hasTextMessaging);
		outState.putBoolean(getResources().getString(R.string.has_asset_monitoring), hasAssetMonitoring);
		outState.putBoolean(getResources().getString(R.string.has_asset_history), hasAssetHistory);
		outState.putParcelable("validUser", validUser);
		outState.putBoolean("showingHistory", showingHistory);
		outState.putParcelableArrayList("myGeoAreas", new ArrayList<MapDisplayGeoArea>(myGeoAreas));
		outState.putBoolean("showVehicles", showVehicles);
		outState.putBoolean("showGeoAreas", showGeoAreas);
		outState.putBoolean("mapInForeground", mapInForeground);
		if (assetHistoryLayer != null) {
			// The position is taken from the layer rather than the field, so the position reached
			// during play is what survives recreation.
			outState.putInt("historyPlayOffset", assetHistoryLayer.getCurrentOffset());
		} else {
			outState.putInt("historyPlayOffset", -1);
		}
		outState.putBoolean("justCreated", justCreated);
	}
	
	/**
	 * The stored list is always replaced, even while the geo area layer is hidden, so showing it
	 * later uses the newest areas.
	 */
	public void refreshGeoAreas(GeoArea[] newGeoAreas) {
		myGeoAreas = populateMapGeoAreas(newGeoAreas);
		// Only hand the geo areas to the layer when the layer is meant to be shown
		if (geoAreaLayer != null && showGeoAreas) {
			geoAreaLayer.setGeoAreas(myGeoAreas);
		}
	}

	public boolean isShowingHistory() {
		return showingHistory;
	}

	public void setShowingHistory(boolean showingHistory) {
		this.showingHistory = showingHistory;
	}

	/**
	 * Requires assetHistoryLayer to be non-null. Clearing the history first lets the offset be set
	 * before the new history is attached. Passing true reuses historyPlayOffset, which is -1 when
	 * nothing was saved.
	 */
	public void showAssetHistory(List<AssetHistory> assetHistory, boolean drawArrows, boolean preserveAssetHistoryLayerOffset) {
		showingHistory = true;
		assetHistoryLayer.setHistory(null);
		if (preserveAssetHistoryLayerOffset) {
			resetCurrentOffset();
		} else {
			resetHistoryCurrentOffset();
			// History has changed so start history play again at zero
		}
		assetHistoryLayer.setHistory(assetHistory);
		mListener.onMapViewInvalidate();
	}

	/**
	 * Turns the history play mode on or off
	 * 
	 * @param on
	 *            - turns history play mode ON (true) or OFF (false)
	 */
	public abstract void historyPlayMode(boolean on);

	public void resetCurrentOffset() {
		assetHistoryLayer.setCurrentOffset(historyPlayOffset);
	}

	public void resetHistoryCurrentOffset() {
		assetHistoryLayer.setCurrentOffset(0);
	}

	/**
	 * False for both a null history and an empty one.
	 */
	public boolean hasAssetHistory() {
		return assetHistoryLayer.getHistory() != null && assetHistoryLayer.getHistory().size() > 0;
	}

	/**
	 * Clears all asset history from the map and stops history play
	 */
	public void clearHistory() {
		showingHistory = false;
		// A timer task that is already running checks assetHistoryPlayTimer, so nulling it makes a
		// late tick do nothing.
		if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.cancel();
		if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.purge();
		assetHistoryPlayTimer = null;
		// The layer ends up with an empty list rather than null, so getDuration and seekTo can
		// still call size().
		assetHistoryLayer.setHistory(null);
		assetHistoryLayer.setCurrentOffset(0);
		assetHistoryLayer.setHistory(new ArrayList<AssetHistory>());
		mListener.onMapViewInvalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		// Only one timer exists at a time, so repeated start calls do not stack ticks. The timer
		// fires once; later ticks come only from incrementHistoryPlay.
		if (assetHistoryPlayTimer == null) {
			assetHistoryPlayTimer = new Timer();
			scheduleHistoryPlayTick();
		}
	}
	
	private void scheduleHistoryPlayTick() {
		// A one-shot tick after 1000 ms, matching the 1000 ms per history entry used by
		// getDuration and getCurrentPosition.
		assetHistoryPlayTimer.schedule(new TimerTask() { public void run() { advanceHistoryPlay(); } }, 1000L);
	}

	/**
	 * Runs on the Timer thread, not the UI thread, so the listener is called from that thread.
	 */
	private void advanceHistoryPlay() {
		if (assetHistoryPlayTimer != null) {
			assetHistoryLayer.incrementCurrentOffset();
			mListener.onMapViewInvalidateForHistoryPlay();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pause() {
		if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.cancel();
		if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.purge();
		assetHistoryPlayTimer = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDuration() {
		// Each history entry counts as one second. For example, 45 entries report 45000 ms.
		return assetHistoryLayer.getHistory().size() * 1000;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCurrentPosition() {
		return assetHistoryLayer.getCurrentOffset() * 1000;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seekTo(int pos) {
		// pos is in milliseconds. For example, 4500 gives offset 4. The offset is capped at the
		// history size, and the map is only recentred when the offset is above zero.
		int offset = pos / 1000;
		if (offset > assetHistoryLayer.getHistory().size()) offset = assetHistoryLayer.getHistory().size();
		assetHistoryLayer.setCurrentOffset(offset);
		mListener.onMapViewInvalidate();
		if (offset > 0) setMapCenter(assetHistoryLayer.getCurrentAssetHistory().getEarthPoint());
	}

	/**
	 * Any failure, such as there being no current history entry, leaves the map where it is.
	 */
	public void centerMapToCurrentHistory() {
		try {
			setMapCenter(assetHistoryLayer.getCurrentAssetHistory().getEarthPoint());
		} catch (Throwable e) {}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlaying() {
		// Playing is defined purely by whether a timer exists.
		return assetHistoryPlayTimer != null;
	}

	/**
	 * Returns the buffer percentage of this MediaController. - it is always zero
	 */
	@Override
	public int getBufferPercentage() {
		// no buffering needed
		return 0;
	}

	/**
	 * At the end of the history the timer is dropped, so isPlaying turns false and start can begin
	 * again.
	 */
	public void incrementHistoryPlay() {
		if (!assetHistoryLayer.atEndOfHistory()) {
			scheduleHistoryPlayTick();
		} else {
			if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.cancel();
			if (assetHistoryPlayTimer != null) assetHistoryPlayTimer.purge();
			assetHistoryPlayTimer = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canSeekBackward() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getAudioSessionId() {
		return 0;
	}
	
	public void refreshVehicles(Asset[] assets, DisplayableAsset[] displayables) {
		myVehicles = populateMapVehicles(assets, displayables);
		// Only hand the vehicles to the layer when the layer is meant to be shown
		if (assetLocationLayer != null && showVehicles) {
			// The list returned by the layer replaces the local list and is the one kept from then
			// on.
			myVehicles = assetLocationLayer.setVehicles(myVehicles);
		}
	}
	
	public void assetLayerVisibilityChanged(boolean newVisibility) {
		showVehicles = newVisibility;
		// An empty list hides the vehicles on the layer
		if (assetLocationLayer != null) {
			if (showVehicles) {
				myVehicles = assetLocationLayer.setVehicles(myVehicles);
			} else {
				// myVehicles is left untouched, so showing the layer again restores the same
				// vehicles.
				assetLocationLayer.setVehicles(new ArrayList<MapDisplayVehicle>());
			}
		}
	}
	
	public abstract void compassLayerVisibilityChanged(boolean newVisibility);
	
	public abstract void myLocationLayerVisibilityChanged(boolean newVisibility);
	
	/**
	 * Marks the map as being in the foreground
	 */
	public void restoreMapTopForeground() {
		mapInForeground = true;
	}
	
	/**
	 * Marks the map as being in the background
	 */
	public void moveMapToBackground() {
		mapInForeground = false;
	}

	/**
	 * Moves the vehicle at <code>vehicleIndex</code> to the end of the vehicle list, swapping it with the last one,
	 * and opens its details
	 * 
	 * @param vehicleIndex
	 *            - index of the vehicle to select
	 * @return the selected vehicle
	 */
	public MapDisplayVehicle zoomToAsset(int vehicleIndex) {
		// Swaps the chosen entry with the last one. For example, index 2 of 5 trades places with
		// index 4. Passing the last index changes nothing. The swap reorders the list, so indices
		// from an earlier getAssetNames call may now point elsewhere. An index outside the list
		// throws IndexOutOfBoundsException.
		MapDisplayVehicle asset = myVehicles.get(vehicleIndex);
		MapDisplayVehicle forfeitedVehicle = myVehicles.get(myVehicles.size() - 1);
		myVehicles.set(myVehicles.size() - 1, asset);
		myVehicles.set(vehicleIndex, forfeitedVehicle);
		initiateAssetPopupWindow(asset);
		return asset;
	}

	/**
	 * Zooms to the geoArea specified by the geoarea array index passed in as <code>geoAreaIndex</code>
	 * 
	 * @param geoAreaIndex
	 *            - geoarea index to zoom to
	 */
	public abstract void zoomToGeoArea(int geoAreaIndex);

	public boolean hasBothAssetsAndGeoareas() {
		return hasAssetsDisplayed() && hasGeoAreasDisplayed();
	}

	/**
	 * Tells whether the asset layer is enabled in the preferences and there are vehicles to display
	 * 
	 * @return true - if the asset layer is enabled and the vehicle list is not empty
	 */
	public boolean hasAssetsDisplayed() {
		// The asset layer defaults to on when the preference is unset.
		if (mPrefs.getBoolean(getResources().getString(R.string.prefs_asset_layer), true)) {
			if (myVehicles != null && myVehicles.size() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tells whether the geoarea layer is enabled in the preferences and there are geoareas to display
	 * 
	 * @return <code>true</code> - if the geoarea layer is enabled and the geoarea list is not empty
	 */
	public boolean hasGeoAreasDisplayed() {
		// Unlike the asset layer, the geo area layer defaults to off.
		if (mPrefs.getBoolean(getResources().getString(R.string.prefs_geoarea_layer), false)) {
			if (myGeoAreas != null && myGeoAreas.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a <code>String[]</code> of all asset names coming from our list of vehicles on the map
	 * 
	 * @return String[] - array of <code>MapDisplayVehicle</code> names
	 */
	public String[] getAssetNames() {
		// Names follow the current list order, the same indices zoomToAsset takes.
		String[] names = new String[myVehicles.size()];
		int i = 0;
		for (MapDisplayVehicle vehicle : myVehicles) {
			names[i++] = vehicle.getAsset().getAssetName();
		}
		return names;
	}

	/**
	 * Returns a <code>String[]</code> of all GeoArea names associated with our geoareas
	 * 
	 * @return String[] - names of all GeoAreas
	 */
	public String[] getGeoAreaNames() {
		String[] geoNames = new String[myGeoAreas.size()];
		int i = 0;
		for (MapDisplayGeoArea geoArea : myGeoAreas) {
			geoNames[i++] = geoArea.getName();
		}
		return geoNames;
	}

	public void setValidUser(ValidUser validUser) {
		// Needs a non-null current validUser. Zooms home only when the company location or home
		// view model changed and the fragment has already started once. In every case the new user
		// is stored.
		if (!this.validUser.getCompanyLocationId().equals(validUser.getCompanyLocationId()) || !validUser.getHomeViewModel().equals(this.validUser.getHomeViewModel())) {
			if (!justCreated) {
				this.validUser = validUser;
				zoomToHome();
			} else {
				this.validUser = validUser;
			}
		} else {
			this.validUser = validUser;
		}
	}
	
	/**
	 * Set's the current map center on the <code>EarthPoint</code> object passed in as <code>point</code>
	 * 
	 * @param point
	 *            - the earth point to center the map on
	 */
	public abstract void setMapCenter(EarthPoint point);

	/**
	 * Returns the <code>EarthPoint</code> at the center of the map view
	 * 
	 * @return point - return current center of map
	 */
	public abstract EarthPoint getMapCenter();
	
	/**
	 * Returns in integer value representing the current zoom level of the map view
	 * 
	 * @return integer zoom - return zoom level
	 */
	public abstract int getZoomLevel();

	public abstract void invalidateMap();

	/**
	 * Zooms the map to the user's home view
	 */
	public abstract void zoomToHome();
	
	public abstract boolean hasInitializedMap();
	
	@Override
	public void initiateAssetPopupWindow(MapDisplayVehicle vehicle) {
		mListener.showAssetDetailsFragment(vehicle);
	}
	
	public void setGeoAreas(List<MapDisplayGeoArea> newGeoAreas) {
		myGeoAreas = newGeoAreas;
		// The given list is stored as it is, without going through populateMapGeoAreas.
		if (geoAreaLayer != null && showGeoAreas) {
			geoAreaLayer.setGeoAreas(newGeoAreas);
		}
	}

	public void geoAreaLayerVisibilityChanged(boolean newVisibility) {
		showGeoAreas = newVisibility;
		if (geoAreaLayer != null) {
			if (showGeoAreas) {
				geoAreaLayer.setGeoAreas(myGeoAreas);
			} else {
				geoAreaLayer.setGeoAreas(new ArrayList<MapDisplayGeoArea>());
			}
		}
	}

	protected abstract List<MapDisplayVehicle> populateMapVehicles(Asset[] assets, DisplayableAsset[] displayables);

	protected abstract List<MapDisplayGeoArea> populateMapGeoAreas(GeoArea[] geoAreas);
}
