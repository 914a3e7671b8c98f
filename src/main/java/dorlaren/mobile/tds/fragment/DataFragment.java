/*
 * Stores arrays of assets, displayable assets and geo areas in a fragment that outlives activity
 * recreation, so an activity can keep loaded data and read it back. Each setter keeps the
 * reference as given and each getter returns it; all three are null until set.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Fragment;
import android.os.Bundle;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;
import dorlaren.mobile.tds.backend.domain.GeoArea;

public class DataFragment extends Fragment {

	private DisplayableAsset displayableAssets[];
	private Asset assets[];
	private GeoArea geoAreas[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the three arrays, alive when the host activity is recreated.
		setRetainInstance(true);
	}

	public Asset[] getAssets() {
		return assets;
	}

	public void setAssets(Asset[] assets) {
		this.assets = assets;
	}

	public DisplayableAsset[] getDisplayableAssets() {
		return displayableAssets;
	}

	public void setDisplayableAssets(DisplayableAsset[] displayableAssets) {
		this.displayableAssets = displayableAssets;
	}

	public GeoArea[] getGeoAreas() {
		return geoAreas;
	}

	public void setGeoAreas(GeoArea[] geoAreas) {
		this.geoAreas = geoAreas;
	}

}
