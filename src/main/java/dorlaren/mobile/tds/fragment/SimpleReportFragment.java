/*
 * Shows a tabular report as a list under a header row whose column widths are computed to fit the
 * widest text. The layout and view ids, header string ids, row-to-header column mapping and the
 * ReportData come from the fragment arguments on first creation and from saved state afterwards,
 * and onSaveInstanceState writes the same keys back along with the computed widths. The widths are
 * applied to the header cells and passed to SimpleReportListAdapter so that the row cells line up
 * with the header. simpleReportDataRefresh later swaps in new data, and row clicks are forwarded
 * to the host activity.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dorlaren.mobile.tds.adapters.SimpleReportListAdapter;
import dorlaren.mobile.tds.backend.domain.ReportData;

public class SimpleReportFragment extends ListFragment {
    /**
     * Pixel width per header column, indexed like headerCellResourceIds; null until
     * calculateFieldLengths runs or a saved copy is restored.
     */
    int[] fieldLengths;
    private SimpleReportClickListener mListener;
    private ReportData reportData;
    private int reportLayoutResourceId;
    private int reportDataMessageResourceId;
    private String reportName;
    private int[] headerTextResourceIds, headerCellResourceIds;
    private int[] rowCellResourceIds;
    /**
     * For each row data column j, the index of the header column it belongs to; header column
     * rowHeaderMapping[j] is widened to fit that data.
     */
    private int[] rowHeaderMapping;
    private int rowLayoutResourceId;


    public SimpleReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement SimpleReportClickListener; a failed cast is
            // rethrown with a message naming the activity.
            this.mListener = (SimpleReportClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SimpleReportClickListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (savedInstanceState != null) {
            // Saved state wins over arguments, and only this branch restores fieldLengths, so a
            // recreated fragment reuses its earlier widths instead of measuring again.
            this.reportName = savedInstanceState.getString("reportName");
            this.reportDataMessageResourceId = savedInstanceState.getInt("reportDataMessageResourceId");
            this.reportLayoutResourceId = savedInstanceState.getInt("reportLayoutResourceId");
            this.fieldLengths = savedInstanceState.getIntArray("fieldLengths");
            this.rowLayoutResourceId = savedInstanceState.getInt("rowLayoutResourceId");
            this.headerTextResourceIds = savedInstanceState.getIntArray("headerTextResourceIds");
            this.headerCellResourceIds = savedInstanceState.getIntArray("headerCellResourceIds");
            this.rowCellResourceIds = savedInstanceState.getIntArray("rowCellResourceIds");
            this.rowHeaderMapping = savedInstanceState.getIntArray("rowHeaderMapping");
            this.reportData = savedInstanceState.getParcelable("reportData");
        } else {
            // On first creation the arguments must be present, and fieldLengths is left as it is,
            // so widths are measured below unless this instance has already computed them.
            Bundle args = getArguments();
            this.reportName = args.getString("reportName");
            this.reportLayoutResourceId = args.getInt("reportLayoutResourceId");
            this.reportDataMessageResourceId = args.getInt("reportDataMessageResourceId");
            this.rowLayoutResourceId = args.getInt("rowLayoutResourceId");
            this.headerTextResourceIds = args.getIntArray("headerTextResourceIds");
            this.headerCellResourceIds = args.getIntArray("headerCellResourceIds");
            this.rowCellResourceIds = args.getIntArray("rowCellResourceIds");
            this.rowHeaderMapping = args.getIntArray("rowHeaderMapping");
            this.reportData = args.getParcelable("reportData");
        }
        View v = inflater.inflate(this.reportLayoutResourceId, container, false);

        // Reused widths are reapplied to each header cell, so fieldLengths needs at least as many
        // entries as headerCellResourceIds.
        if (this.fieldLengths != null) {
            for (int i = 0; i < this.headerCellResourceIds.length; i++) {
                ((TextView) v.findViewById(this.headerCellResourceIds[i])).setLayoutParams(new LinearLayout.LayoutParams(fieldLengths[i], LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            calculateFieldLengths(v);

        }
        if (this.reportData != null) {
            // An id of 0, which Bundle.getInt returns for a missing key, means the layout has no
            // message view.
            if (this.reportDataMessageResourceId > 0) {
                TextView reportDataMessage = (TextView) v.findViewById(reportDataMessageResourceId);
                // A null or empty message hides the view so that it takes no space.
                if (this.reportData.getMessage() == null || this.reportData.getMessage().equals("")) {
                    reportDataMessage.setVisibility(View.GONE);
                } else {
                    reportDataMessage.setText(this.reportData.getMessage());
                }
            }
            // The adapter receives the same fieldLengths array, so the row cells use the header
            // widths.
            setListAdapter(new SimpleReportListAdapter(getActivity(), rowLayoutResourceId, reportData, fieldLengths, rowCellResourceIds, rowHeaderMapping));
        } else {
            if (this.reportDataMessageResourceId > 0) {
                ((TextView) v.findViewById(reportDataMessageResourceId)).setVisibility(View.GONE);
            }
        }



        return v;
    }

    /**
     * For each header column, takes the longest of its header text and its mapped data cells,
     * measures it with the header cell's Paint, and adds the cell's left and right padding plus 10
     * pixels. If the total is narrower than the display, the spare width is split evenly. Example:
     * text widths 80, 120 and 60 with padding 16 give 106, 146 and 86 (sum 338); on a 1080 wide
     * display diff is 742 / 3 = 247, so the widths become 353, 393 and 333.
     */
    private void calculateFieldLengths(View v) {
        int length = this.headerTextResourceIds.length;
        String headerText[] = new String[length];
        for (int i = 0; i < length; i++) {
            headerText[i] = getString(this.headerTextResourceIds[i]);
        }

        if (this.reportData != null) {
            String[][] rowData = this.reportData.getmArray();
            if (rowData != null) {
                for (int i = 0; i < rowData.length; i++) {
                    for (int j = 0; j < this.rowHeaderMapping.length; j++) {
                        // The longest string is chosen by character count, not by rendered width,
                        // and data columns past rowHeaderMapping.length are not considered.
                        if (rowData[i][j] != null && rowData[i][j].length() > headerText[this.rowHeaderMapping[j]].length()) {
                            headerText[this.rowHeaderMapping[j]] = rowData[i][j];
                        }
                    }
                }
            }
        }
        int displayWidth;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display.getSize exists from Honeycomb on; older releases use getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
        } else {
            displayWidth = display.getWidth();
        }
        this.fieldLengths = new int[this.headerTextResourceIds.length];
        int desiredFieldLengthSum = 0;
        for (int i = 0; i < length; i++) {
            TextView headerCell = (TextView) v.findViewById(headerCellResourceIds[i]);

            int padding = headerCell.getPaddingRight() + headerCell.getPaddingLeft();
            Paint p = headerCell.getPaint();
            float textWidth = p.measureText(headerText[i]);

            fieldLengths[i] = (int) textWidth + padding + 10;
            desiredFieldLengthSum += fieldLengths[i];
        }

        int diff;
        if (desiredFieldLengthSum < displayWidth) {
            // Integer division drops the remainder, so the columns can end up a few pixels short
            // of the full display width.
            diff = (displayWidth - desiredFieldLengthSum) / this.headerTextResourceIds.length;
            for (int i = 0; i < fieldLengths.length; i++) {
                fieldLengths[i] += diff;
            }
        }
        for (int i = 0; i < length; i++) {
            ((TextView) v.findViewById(headerCellResourceIds[i])).setLayoutParams(new LinearLayout.LayoutParams(fieldLengths[i], LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        this.mListener.onSimpleReportRowClicked(position);
    }

    /**
     * Replaces the report data. When recalculate is true, or when it is false but the row count
     * changed (for example from 5 rows to 7) or rows appeared where there were none, the widths
     * and the adapter are rebuilt. Otherwise the existing adapter gets the new data and a change
     * notification. Must be called after onCreateView, because it uses getView and getListAdapter.
     */
    public void simpleReportDataRefresh(ReportData reportData, boolean recalculate) {
        boolean arrayLengthChange = (!recalculate && ((((this.reportData == null || this.reportData.getmArray() == null)) && (reportData.getmArray() != null)) || (reportData.getmArray().length != this.reportData.getmArray().length)));
        boolean recalcColumns = (recalculate || arrayLengthChange);
        this.reportData = reportData;
        if (recalcColumns) {
            calculateFieldLengths(getView());
            setListAdapter(new SimpleReportListAdapter(getActivity(), rowLayoutResourceId, this.reportData, fieldLengths, rowCellResourceIds, rowHeaderMapping));
        } else {
            ((SimpleReportListAdapter) this.getListAdapter()).setReportData(this.reportData);
            // Only the notification is posted to the UI thread; setReportData above runs on the
            // caller's thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((SimpleReportListAdapter) getListAdapter()).notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("reportName", this.reportName);
        outState.putInt("reportLayoutResourceId", this.reportLayoutResourceId);
        outState.putInt("reportDataMessageResourceId", this.reportDataMessageResourceId);
        // The widths are saved so that a recreated view can skip measuring.
        outState.putIntArray("fieldLengths", this.fieldLengths);
        outState.putInt("rowLayoutResourceId", this.rowLayoutResourceId);
        outState.putIntArray("headerTextResourceIds", this.headerTextResourceIds);
        outState.putIntArray("headerCellResourceIds", this.headerCellResourceIds);
        outState.putIntArray("rowCellResourceIds", this.rowCellResourceIds);
        outState.putIntArray("rowHeaderMapping", this.rowHeaderMapping);
        outState.putParcelable("reportData", this.reportData);
    }

    public interface SimpleReportClickListener {

        public void onSimpleReportRowClicked(int position);
    }

}
