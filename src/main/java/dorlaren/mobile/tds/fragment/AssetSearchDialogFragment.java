package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists asset names and reports the chosen index, or a cancel, to the host activity.
 */
public class AssetSearchDialogFragment extends DialogFragment {

	private String[] assets;
	
	private AssetSearchListener mListener;
	
	public interface AssetSearchListener
	{
		public void onAssetSelectedFromSearch(int index);
		public void onAssetSearchCanceled();
	}


	@Override
	public void onAttach(Activity activity) {
		// Verify that the host activity implements the callback interface
        super.onAttach(activity);
        try {
            // Instantiate the AssetSearchListener interface to verify that the host Activity has implemented the callback
            mListener = (AssetSearchListener)activity;
        } catch (ClassCastException e) {
            // In the event that the Activity has not implemented the interface, throw an exception to let developers know
            throw new ClassCastException(activity.toString() + " must implement AssetSearchListener");
        }
	}
	
	/**
	 * The array is held in a field, not in arguments, so it survives recreation only through
	 * onSaveInstanceState.
	 */
	public static AssetSearchDialogFragment newInstance(String[] assets)
	{
		AssetSearchDialogFragment newFragment = new AssetSearchDialogFragment();
		newFragment.assets = assets;
		
		return newFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // After recreation only the no-argument constructor runs, so assets must be reloaded here
        // before setItems uses it.
        if (savedInstanceState != null)
		{
			assets = savedInstanceState.getStringArray("assets");
		}
        builder.setTitle("Assets")
                .setItems(assets, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// which is an index into assets in the order it was passed.
                    	mListener.onAssetSelectedFromSearch(which);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	mListener.onAssetSearchCanceled();
                    }
                });
        
        // Create the AlertDialog object and return it
        return builder.create();
	
	}
	
	/**
	 * Back-press or an outside touch reports the same cancel as the Cancel button.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
    	mListener.onAssetSearchCanceled();
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArray("assets", assets);
	}
}
