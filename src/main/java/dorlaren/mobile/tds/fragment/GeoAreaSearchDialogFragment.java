/*
 * Shows a list of geo area names in an alert dialog and reports the chosen index, or a cancel, to
 * the host activity through GeoAreaSearchListener. newInstance sets the names and
 * onSaveInstanceState stores them, so onCreateDialog can read them back after the dialog is
 * recreated. The Cancel button and a back press or outside touch both report a cancel.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Pop-up dialog listing GeoAreas for the user to pick from.
 *
 */
public class GeoAreaSearchDialogFragment extends DialogFragment {
	
	/**
	 * Set through newInstance and not put in arguments, so it survives recreation only through
	 * onSaveInstanceState.
	 */
	private String[] geoAreas;
	/**
	 * Host activity, set in onAttach; the cast fails with an explanatory message if the host does
	 * not implement the listener.
	 */
	private GeoAreaSearchListener mListener;
	
    /**
     * Ensures the parent activity implements GeoAreaSearchListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (GeoAreaSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GeoAreaSearchListener");
        }
    }
    
	public static GeoAreaSearchDialogFragment newInstance(final String[] geoAreas) {

        GeoAreaSearchDialogFragment f = new GeoAreaSearchDialogFragment();
        f.geoAreas = geoAreas;
        return f;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the names must come from the saved state, because the field is only set
		// through newInstance.
		if (savedInstanceState != null) {
			geoAreas = savedInstanceState.getStringArray("geoAreas");
		}
        	return new AlertDialog.Builder(getActivity())
				.setTitle("GeoAreas")
				.setItems(geoAreas, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// id is the position of the tapped name in geoAreas.
						mListener.onGeoAreaSelectedFromSearch(id);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onGeoAreaSearchCanceled();
					}
				}).create();

		}
	 @Override
	 public void onCancel(DialogInterface dialog) {
		 mListener.onGeoAreaSearchCanceled();
	 }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArray("geoAreas", geoAreas);
	}
	 
	public interface GeoAreaSearchListener {
        /**
         * Called with the index of the GeoArea the user selected.
         */
        public void onGeoAreaSelectedFromSearch(int geoAreaIndex);
        
        public void onGeoAreaSearchCanceled();
    }

}
