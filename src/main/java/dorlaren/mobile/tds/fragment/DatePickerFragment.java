package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Dialog that picks a date and hands it back to the host together with the source tag it was
 * opened with. Arguments: "source", "year", "month" (0-based, as Calendar.MONTH) and "day".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private String source;
    private int year;
    private int month;
    private int day;
    private DatePickerListener mListener;

    public DatePickerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.mListener = (DatePickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DatePickerListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments take precedence over saved state. With neither, the dialog opens on today,
        // since a zero year, month and day is no date.
        if (args != null) {
            this.source = args.getString("source");
            this.year = args.getInt("year");
            this.month = args.getInt("month");
            this.day = args.getInt("day");
        } else if (savedInstanceState != null) {
            this.source = savedInstanceState.getString("source");
            this.year = savedInstanceState.getInt("year");
            this.month = savedInstanceState.getInt("month");
            this.day = savedInstanceState.getInt("day");
        } else {
            Calendar today = Calendar.getInstance();
            this.year = today.get(Calendar.YEAR);
            this.month = today.get(Calendar.MONTH);
            this.day = today.get(Calendar.DAY_OF_MONTH);
        }

        return new DatePickerDialog(getActivity(), this, this.year, this.month, this.day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // source is passed back so one host can tell which field asked for the date. month is
        // 0-based.
        this.mListener.onDatePicked(this.source, year, month, dayOfMonth);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("source", this.source);
        outState.putInt("year", this.year);
        outState.putInt("month", this.month);
        outState.putInt("day", this.day);
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface DatePickerListener {

        public void onDatePicked(String source, int year, int month, int day);
    }
}
