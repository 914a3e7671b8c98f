/*
 * Asks the user whether to search assets or geo areas and reports the choice to the hosting
 * activity, which must implement SearchTypeListener or attaching throws. Both the Cancel button
 * and any other cancelling of the dialog end in onSearchCanceled.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SearchTypeDialogFragment extends DialogFragment {

	public interface SearchTypeListener {
		public void searchAssets();
		public void searchGeoAreas();
		public void onSearchCanceled();
	}

	private SearchTypeListener mListener;
	/**
	 * The order of these entries fixes the indices checked in the item click handler: 0 for
	 * assets, 1 for geo areas.
	 */
	private String[] searchTypes = { "Assets", "GeoAreas" };

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (SearchTypeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SearchTypeListener");
		}
	}

	public static SearchTypeDialogFragment newInstance() {
		return new SearchTypeDialogFragment();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle("What are you searching for?").setItems(searchTypes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the tapped entry in searchTypes; any index other than 0
				// or 1 is ignored.
				if (which == 0) {
					mListener.searchAssets();
				} else if (which == 1) {
					mListener.searchGeoAreas();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener.onSearchCanceled();
			}
		}).create();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers the back key or an outside touch, which close the dialog without the Cancel
		// button's listener running.
		mListener.onSearchCanceled();
	}
}
