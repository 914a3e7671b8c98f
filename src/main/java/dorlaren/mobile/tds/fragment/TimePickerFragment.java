/*
 * Shows a 24-hour time picker dialog and reports the chosen time to the host activity, together
 * with a source string that identifies the request it answers. The initial hour, minute and source
 * come from the arguments, or from saved state when there are no arguments.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private String source;
    private int hourOfDay;
    private int minute;
    private TimePickerListener mListener;

    public TimePickerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement TimePickerListener, or attaching fails with a
            // ClassCastException naming the activity.
            this.mListener = (TimePickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimePickerListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments take precedence and saved state is read only when there are none; with
        // neither, the dialog opens at 00:00.
        if (args != null) {
            this.source = args.getString("source");
            this.hourOfDay = args.getInt("hourOfDay");
            this.minute = args.getInt("minute");

        } else {
            if (savedInstanceState != null) {
                this.source = savedInstanceState.getString("source");
                this.hourOfDay = savedInstanceState.getInt("hourOfDay");
                this.minute = savedInstanceState.getInt("minute");
            }
        }

        return new TimePickerDialog(getActivity(), this, this.hourOfDay, this.minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Passes on the values the user picked, not the stored initial ones.
        this.mListener.onTimePicked(this.source, hourOfDay, minute);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("source", this.source);
        outState.putInt("hourOfDay", this.hourOfDay);
        outState.putInt("minute", this.minute);

    }

    public interface TimePickerListener {

        public void onTimePicked(String source, int hour, int minute);
    }


}
