/*
 * Shows a non-cancelable alert after a server call fails and lets the host activity either drop or
 * retry the operation named by an integer service-function code. The host activity must implement
 * the nested listener interface, which onAttach casts it to. The code is read from the fragment
 * arguments first and from saved state only when there are no arguments. It is saved again in
 * onSaveInstanceState.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.mobile.tds.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {

	/**
	 * Stays 0 when neither the arguments nor the saved state supply a code.
	 */
	private int serviceFunction = 0;
	
	/**
	 * Callbacks the host activity receives: the cancel path gets only the code, and the retry path
	 * gets a bundle carrying it.
	 */
	public interface ServerConnectionFailureButtonListener {
		public void onServerConnectionFailureCancelSelected(int serviceFunction);
		public void onServerConnectionFailureTryAgainSelected(Bundle bundle);
    }
	
	private ServerConnectionFailureButtonListener mListener;
	 
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here surfaces a host that cannot receive button callbacks at attach time
        // rather than at the first click.
        try {
        	mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ServerConnectionFailureButtonListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Declared final so the try-again listener can capture it and hand the same argument
    	// bundle back to the host.
    	final Bundle args = getArguments();

    	if (args != null) {
    		serviceFunction = args.getInt("serviceFunction");
    	} else if (savedInstanceState != null) {
    		serviceFunction = savedInstanceState.getInt("serviceFunction");
    	}
    	
    	AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.server_connection_error_title))
		.setCancelable(false)
        .setMessage( getString(R.string.server_connection_error_message) )
        .setPositiveButton(getString(R.string.cancel), 
        		new DialogInterface.OnClickListener() { 
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        	        	mListener.onServerConnectionFailureCancelSelected(serviceFunction);
        			} 
        		} 
        )
        .setNegativeButton(getString(R.string.try_again), 
                	new DialogInterface.OnClickListener() { 
        			@Override
        			public void onClick(DialogInterface dialog, int id) { 
        				// Writing the code back keeps it in the returned bundle even if it was
        				// restored from saved state, alongside whatever else the caller put in the
        				// arguments.
        				args.putInt("serviceFunction", serviceFunction);
        	        	mListener.onServerConnectionFailureTryAgainSelected(args);
        			} 
        		} 
        )
        .create();
    	    	
    	// DialogFragment applies its own cancelable flag to the dialog it shows, so this is set as
    	// well as the builder flag, leaving the two buttons as the only way out.
    	setCancelable(false);
    	
    	return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	 bundle.putInt("serviceFunction", serviceFunction);
    }
}
