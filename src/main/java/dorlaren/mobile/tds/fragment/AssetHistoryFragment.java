/*
 * Shows a dialog for choosing an asset and a start date, time and minute count for history
 * playback, then sends them to the host activity. Fields load from the arguments on first
 * creation, or from the saved bundle after recreation, and onSaveInstanceState writes them back.
 * The spinner and the minutes field update the fields as the user edits. The date and time buttons
 * open picker dialogs seeded from their own labels, and picked values come back through
 * updateHistoryDate and updateHistoryTime. Play and clear/cancel forward the fields to the
 * listener and dismiss the dialog.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.domain.AssetHistoryData;

public class AssetHistoryFragment extends DialogFragment {

	private AssetHistoryFragmentListener mListener;
	/**
	 * These button labels show the current date and time, and selectDate and selectTime parse the
	 * labels, so the text must stay in a form AssetHistoryData can read.
	 */
	private Button editDate;
	private Button editTime;
	private EditText editMinutes;
	/**
	 * Position in assetNames of the chosen asset; -1 means none is selected.
	 */
	private int historyAssetOffset;
	private long[] assetIds;
	private String[] assetNames;
	private String historyDate;
	private String historyTime;
	private String historyMinutes;
	/**
	 * Only restored, saved and forwarded; no control in this dialog changes it.
	 */
	private boolean historyFollow;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface fails at attach time with a message naming the activity.
		try {
			mListener = (AssetHistoryFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AssetHistoryFragmentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle bundle) {
		// Keys come from string resources, so the read side and onSaveInstanceState share them. A
		// missing offset defaults to -1. The saved bundle wins over the arguments when both exist.
		Bundle args = getArguments();
		if (args != null && bundle == null) {
			assetNames = args.getStringArray(getResources().getString(R.string.asset_names));
			assetIds = args.getLongArray(getResources().getString(R.string.asset_ids));
			historyAssetOffset = args.getInt(getResources().getString(R.string.history_asset_offset), -1);
			historyDate = args.getString(getResources().getString(R.string.history_date));
			historyTime = args.getString(getResources().getString(R.string.history_time));
			historyMinutes = args.getString(getResources().getString(R.string.history_minutes));
			historyFollow = args.getBoolean(getResources().getString(R.string.history_follow));
		} else if (bundle != null) {
			assetNames = bundle.getStringArray(getResources().getString(R.string.asset_names));
			assetIds = bundle.getLongArray(getResources().getString(R.string.asset_ids));
			historyAssetOffset = bundle.getInt(getResources().getString(R.string.history_asset_offset), -1);
			historyDate = bundle.getString(getResources().getString(R.string.history_date));
			historyTime = bundle.getString(getResources().getString(R.string.history_time));
			historyMinutes = bundle.getString(getResources().getString(R.string.history_minutes));
			historyFollow = bundle.getBoolean(getResources().getString(R.string.history_follow));
		}

		View v = getActivity().getLayoutInflater().inflate(R.layout.asset_history, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		builder.setTitle("Asset History");

		Spinner spinner = (Spinner) v.findViewById(R.id.assetSpinner);
		// Entries appear in assetNames order, so a spinner position is also an index into that
		// array.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, assetNames);
		spinner.setAdapter(adapter);
		// With -1 the spinner keeps its first entry.
		if (historyAssetOffset != -1) {
			spinner.setSelection(historyAssetOffset);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				historyAssetOffset = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				historyAssetOffset = -1;
			}
		});

		// Minutes stay raw text here, with no parsing or checks, so a blank or non-numeric entry
		// reaches the listener exactly as typed.
		editMinutes = (EditText) v.findViewById(R.id.editMinutes);
		editMinutes.setText(historyMinutes);
		editMinutes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
					// Copies the text after every edit, so saving state and playHistory get the
					// latest value without reading the view.
					historyMinutes = editMinutes.getText().toString();
			}
		});
		
		editDate = (Button) v.findViewById(R.id.dateButton);
		editDate.setText(historyDate);
		editDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDate();
			}
		});

		editTime = (Button) v.findViewById(R.id.timeButton);
		editTime.setText(historyTime);
		editTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTime();
			}
		});
		
		Button play = (Button) v.findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playHistory();
			}
		});
		
		Button clearOrCancel = (Button) v.findViewById(R.id.clearOrCancel);
		clearOrCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearOrCancelHistory();
			}
		});

		return builder.create();
	}
	
	/**
	 * Dismisses after notifying the listener, so the callback runs while the dialog is still
	 * showing.
	 */
	protected void clearOrCancelHistory() {
		mListener.clearCancelHistory();
		getDialog().dismiss();
	}
	
	protected void playHistory() {
		// Sends the spinner position rather than an asset id, so the listener has to resolve the
		// position itself.
		mListener.playHistory(historyAssetOffset, historyDate, historyTime, historyMinutes, historyFollow);
		getDialog().dismiss();
	}
	
	/**
	 * Same fields and dismissal as playHistory, but sent to showAllHistory.
	 */
	protected void showAllHistory() {
		mListener.showAllHistory(historyAssetOffset, historyDate, historyTime, historyMinutes, historyFollow);
		getDialog().dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("historyFollow", historyFollow);
		// Uses the same resource keys onCreateDialog reads, and because that read prefers the
		// saved bundle, a recreated dialog shows these values instead of the original arguments.
		bundle.putStringArray(getResources().getString(R.string.asset_names), assetNames);
		bundle.putLongArray(getResources().getString(R.string.asset_ids), assetIds);
		bundle.putInt(getResources().getString(R.string.history_asset_offset), historyAssetOffset);
		bundle.putString(getResources().getString(R.string.history_date), historyDate);
		bundle.putString(getResources().getString(R.string.history_time), historyTime);
		bundle.putString(getResources().getString(R.string.history_minutes), historyMinutes);
		bundle.putBoolean(getResources().getString(R.string.history_follow), historyFollow);
	}

	public void selectDate() {
		DialogFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// Seeds the picker with the date parsed from the button label. Calendar.MONTH is
		// zero-based, so March is sent as 2.
		Calendar calendarForDateString = AssetHistoryData.getCalendarForDateString(editDate.getText().toString());
		args.putString("source", "ASSET_HISTORY");
		args.putInt("year", calendarForDateString.get(Calendar.YEAR));
		args.putInt("month", calendarForDateString.get(Calendar.MONTH));
		args.putInt("day", calendarForDateString.get(Calendar.DAY_OF_MONTH));
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	public void selectTime() {
		DialogFragment newFragment = new TimePickerFragment();
		Bundle args = new Bundle();
		// HOUR_OF_DAY is on a 24-hour clock, so 3 pm is sent as 15.
		Calendar calendarForTimeString = AssetHistoryData.getCalendarForTimeString(editTime.getText().toString());
		args.putString("source", "ASSET_HISTORY");
		args.putInt("hourOfDay", calendarForTimeString.get(Calendar.HOUR_OF_DAY));
		args.putInt("minute", calendarForTimeString.get(Calendar.MINUTE));
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "timePicker");
	}

	/**
	 * Updates both the field and the label, so a later selectDate starts from the picked date and
	 * saved state includes it; the dialog must already be created so that editDate is set.
	 */
	public void updateHistoryDate(String historyDate) {
		this.historyDate = historyDate;
		editDate.setText(historyDate);
	}

	/**
	 * Same as updateHistoryDate for the time, with the same need for editTime to be set.
	 */
	public void updateHistoryTime(String historyTime) {
		this.historyTime = historyTime;
		editTime.setText(historyTime);
	}

	/**
	 * Contract the host activity must implement: clearing or cancelling, and two callbacks that
	 * take the same selection fields.
	 */
	public interface AssetHistoryFragmentListener {
		public void clearCancelHistory();
		public void showAllHistory(int historyAssetOffset, String historyDate, String historyTime, String historyMinutes, boolean historyFollow);
		public void playHistory(int historyAssetOffset, String historyDate, String historyTime, String historyMinutes, boolean historyFollow);
	}

}
