/*
 * Shows a dialog for editing one alert: its status through a spinner and a resolution typed into a
 * text field, beside read-only time, asset, driver, location and message. The alert comes from the
 * "alert" argument, or from saved state when the dialog is recreated, and is put back into saved
 * state under the same key. Picking a spinner item changes the alert's status at once. The save
 * button also sets the resolution; both buttons then report to the host activity through the
 * listener interface and dismiss the dialog.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.Alert;

public class EditAlertFragment extends DialogFragment {

	private Alert alert;
	private EditText resolution;
	/**
	 * Spinner labels; a spinner position indexes this array both when preselecting the alert's
	 * status and when writing the chosen one back.
	 */
	private String alertStatuses[] = { "Open", "Resolved", "Closed" };

	private EditAlertFragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener; a failed cast is rethrown with a
			// message naming the activity.
			mListener = (EditAlertFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement EditAlertFragmentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			alert = args.getParcelable("alert");
		}

		// Saved state is read after the arguments and so replaces them, letting a recreated dialog
		// keep edits made before recreation.
		if (savedInstanceState != null) {
			alert = savedInstanceState.getParcelable("alert");
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_alert, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle("Edit Alert");

		Spinner alertStatusSpinner = (Spinner) view
				.findViewById(R.id.alertStatusSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, alertStatuses);
		alertStatusSpinner.setAdapter(adapter);

		// Finds the alert's status by exact string match, so "Resolved" gives 1; if nothing
		// matches, position stays -1 and no selection is set.
		int position = -1;
		for (int i = 0; i < alertStatuses.length; i++) {
			if (alertStatuses[i].equals(alert.getStatus())) {
				position = i;
			}
		}
		if (position != -1) {
			alertStatusSpinner.setSelection(position);
		}
		alertStatusSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Writes the picked label onto the held alert immediately, before either
						// button is pressed.
						alert.setStatus(alertStatuses[pos]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		TextView alertTime = (TextView) view.findViewById(R.id.alertTime);
		alertTime.setText(alert.getAlertTimeFormatted());

		TextView alertAsset = (TextView) view.findViewById(R.id.alertAsset);
		alertAsset.setText(alert.getAssetName());

		TextView alertDriver = (TextView) view.findViewById(R.id.alertDriver);
		alertDriver.setText(alert.getDriverName());

		TextView alertLocation = (TextView) view
				.findViewById(R.id.alertLocation);
		alertLocation.setText(alert.getLocation());

		TextView alertMessage = (TextView) view.findViewById(R.id.alertMessage);
		alertMessage.setText(alert.getMessage());

		resolution = (EditText) view.findViewById(R.id.alertResolution);

		Button submitResolution = (Button) view
				.findViewById(R.id.alertEditSave);
		submitResolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = resolution.getText().toString();
				alert.setResolution(message);
				saveAlert();
			}
		});

		ImageButton cancelResolution = (ImageButton) view
				.findViewById(R.id.alertEditCancel);
		cancelResolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAlertEdit();
			}
		});

		return builder.create();
	}

	protected void cancelAlertEdit() {
		mListener.cancelAlertEdit();
		getDialog().dismiss();
	}

	/**
	 * Hands the edited alert to the host, then closes the dialog.
	 */
	protected void saveAlert() {
		mListener.saveAlert(alert);
		getDialog().dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("alert", alert);
	}

	public interface EditAlertFragmentListener {
		public void saveAlert(Alert alert);

		public void cancelAlertEdit();
	}
}
