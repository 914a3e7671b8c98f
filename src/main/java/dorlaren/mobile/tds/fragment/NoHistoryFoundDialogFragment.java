package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.mobile.tds.R;

/**
 * <code>NoHistoryFoundDialogFragment</code> shows an AlertDialog box notifying the user that a search for a
 * particular asset's history turned up no results. The user can then either try again or cancel.
 */
public class NoHistoryFoundDialogFragment extends DialogFragment {
	/**
	 * Set in onAttach from the host activity, which must implement NoHistoryFoundButtonListener.
	 */
	private NoHistoryFoundButtonListener mListener;

	public interface NoHistoryFoundButtonListener {
		public void onNoHistoryFoundCancelSelected();
		public void onNoHistoryFoundTryAgainSelected();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (NoHistoryFoundButtonListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoHistoryFoundButtonListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The positive slot carries the cancel label and the negative slot carries try again. Each
		// click handler matches its label, not its slot.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.no_history_found_title)).setCancelable(false).setMessage(
				getString(R.string.no_history_found_message)).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener.onNoHistoryFoundCancelSelected();
			}
		}).setNegativeButton(getString(R.string.history_try_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mListener.onNoHistoryFoundTryAgainSelected();
			}
		}).create();
		// Made non-cancelable on the fragment as well as the builder, so back presses and outside
		// touches cannot dismiss it. The user has to pick one of the two buttons.
		setCancelable(false);
		return dialog;
	}
}
