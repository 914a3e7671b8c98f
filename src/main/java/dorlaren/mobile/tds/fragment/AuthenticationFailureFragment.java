package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.mobile.tds.R;

/**
 * Non-cancellable dialog that tells the user the server refused their credentials. Its single OK
 * button tells the host activity.
 */
public class AuthenticationFailureFragment extends DialogFragment {

	public interface AuthenticationFailureOKSelectedListener {
		public void onAuthenticationFailureOKSelected();
	}

	private AuthenticationFailureOKSelectedListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; this fails at attach time instead of
			// on the button press.
			mListener = (AuthenticationFailureOKSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AuthenticationFailureOKSelectedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.authentication_failure_title))
				.setCancelable(false)
				.setMessage(getString(R.string.authentication_failure_message))
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mListener.onAuthenticationFailureOKSelected();
							}
						})
				.create();

		// The fragment flag is what stops back-button and outside-touch dismissal of a
		// DialogFragment. The builder flag alone does not.
		setCancelable(false);

		return alertDialog;
	}
}
