/*
 * Lists video availability per asset. When the host delivers one asset's dates, the same list
 * switches to those per-date entries. The host activity supplies all data through
 * VideoAssetFragmentListener: onStart asks it to refresh, and it answers by calling
 * assetVideoAvailabilityRefreshed or assetVideoAvailabilityForDateRefreshed, each of which
 * replaces the list adapter. Until the first array arrives, onCreateView inflates a loading layout
 * instead of setting an adapter. A click on an asset row asks the host to drill into that asset's
 * dates.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.adapters.AssetVideoAvailabilityAdapter;
import dorlaren.mobile.tds.adapters.AssetVideoAvailabilityForDateAdapter;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class AssetVideoAvailabilityFragment extends ListFragment {
	
	private ValidUser validUser;
	private AssetVideoAvailability[] assetVideoAvailability;
	private AssetVideoAvailabilityForDate[] assetVideoAvailabilityForDate;
	
	private VideoAssetFragmentListener mListener;
	
	public interface VideoAssetFragmentListener
	{
		public void refreshAssetVideoAvailability();
		public void drillIntoAssetForDate(AssetVideoAvailability assetVideoAvailability);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
            // Instantiate the VideoAssetFragmentListener interface
            mListener = (VideoAssetFragmentListener) activity;
        } catch (ClassCastException e) {
            // The host Activity does not implement the listener interface
            throw new ClassCastException(activity.toString()
                    + " must implement VideoAssetFragmentListener");
        }
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Initialize object with last known values, if they exist
		Bundle extras = getArguments();
		
		// Saved state wins over arguments. The saved Parcelable[] is copied element by element
		// into a typed array because getParcelableArray returns Parcelable[], not
		// AssetVideoAvailability[].
		if(savedInstanceState != null)
		{
			validUser = savedInstanceState.getParcelable("validUser");
			
			Parcelable[] p = savedInstanceState.getParcelableArray("videoAssets");
			if(p != null)
			{
				assetVideoAvailability = new AssetVideoAvailability[p.length];
				System.arraycopy(p, 0, assetVideoAvailability, 0, p.length);
			}
		}
		else if(extras != null)
		{
			validUser = extras.getParcelable("validUser");
			assetVideoAvailability = (AssetVideoAvailability[])extras.getParcelableArray("videoAssets");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		View view = inflater.inflate(R.layout.asset_video_availability_layout, container, false);
		
		if(assetVideoAvailability != null)
		{
			setListAdapter(new AssetVideoAvailabilityAdapter(getActivity(), R.layout.asset_video_availability_row, assetVideoAvailability));
		}
		else
		{
			// No data yet: the loading layout is inflated and attached inside loadingHolder.
			inflater.inflate(R.layout.loading, (ViewGroup)view.findViewById(R.id.loadingHolder), true);
		}
		
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int offset, long id)
	{
		// offset indexes the array that backs the current adapter, so both must be replaced
		// together. A row of a date's list drills no further.
		if(getListAdapter() instanceof AssetVideoAvailabilityAdapter)
		{
			mListener.drillIntoAssetForDate(assetVideoAvailability[offset]);
		}
	}
	
	public void assetVideoAvailabilityRefreshed(AssetVideoAvailability[] assetVideoAvailability)
	{
		// A null refresh keeps the previous array and adapter on screen.
		if(assetVideoAvailability != null)
		{
			this.assetVideoAvailability = assetVideoAvailability;
			this.setListAdapter(new AssetVideoAvailabilityAdapter(getActivity(), R.layout.asset_video_availability_row, assetVideoAvailability));
		}
	}
	
	@Override
	public void onStart()
	{
		// Asks the host for fresh data each time the fragment starts, even when the arguments
		// already supplied an array.
		mListener.refreshAssetVideoAvailability();
		
		super.onStart();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The per-date array is not written, so after recreation the list starts again from the
		// per-asset rows.
		savedInstanceState.putParcelableArray("videoAssets", assetVideoAvailability);
	}
	
	public void assetVideoAvailabilityForDateRefreshed(AssetVideoAvailabilityForDate[] assetVideoAvailabilityForDate)
	{
		// Unlike the asset refresh, this field is overwritten even with null. The adapter,
		// however, is replaced only for a non-null array.
		this.assetVideoAvailabilityForDate = assetVideoAvailabilityForDate;
		
		if(assetVideoAvailabilityForDate != null)
		{
			this.setListAdapter(new AssetVideoAvailabilityForDateAdapter(getActivity(), R.layout.asset_video_availability_row, assetVideoAvailabilityForDate));
		}
	}
	
}
