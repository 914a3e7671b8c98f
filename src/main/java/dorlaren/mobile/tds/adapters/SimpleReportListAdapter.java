/*
 * Shows a tabular report as list rows. Each row is a String[] of cell texts from ReportData, with
 * a parallel array of optional SimpleReportRowStyle entries. When a row is inflated, its cell
 * TextViews are found by the given resource ids and sized from fieldLengths through
 * rowHeaderMapping. Each bind then sets the row background and each cell's text, colour and
 * typeface, either from the row's style or from striped defaults.
 */
package dorlaren.mobile.tds.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.mobile.tds.SimpleReportRowStyle;
import dorlaren.mobile.tds.backend.domain.ReportData;

public class SimpleReportListAdapter extends ArrayAdapter<String[]> {

	private String[][] items;
	/**
	 * Parallel to items: styles[position] belongs to items[position], and a null entry means the
	 * row uses default striping and black normal text.
	 */
	private SimpleReportRowStyle[] styles;
	private final Context context;
	private int[] fieldLengths;
	private int[] rowCellResourceIds;
	/**
	 * Maps cell index i to an index into fieldLengths. For example, mapping {2, 0} with
	 * fieldLengths {120, 80, 60} gives cell 0 a width of 60 and cell 1 a width of 120.
	 */
	private int[] rowHeaderMapping;
	private float maxAssetNameWidth = 0;
	/**
	 * Used as the layout resource inflated for each row in getView.
	 */
	private int textViewResourceId = 0;
	
	public SimpleReportListAdapter(Context context, int textViewResourceId, ReportData reportData, int[] fieldLengths, int[] rowCellResourceIds, int[] rowHeaderMapping) {
        super(context, textViewResourceId, reportData.getmArray());
        this.items = reportData.getmArray();
        this.styles = reportData.getmStyles();
        this.context = context;
        this.fieldLengths = fieldLengths;
        this.rowCellResourceIds = rowCellResourceIds;
        this.rowHeaderMapping = rowHeaderMapping;
        this.textViewResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
	    ViewHolder viewHolder;
	    if (rowView == null) {
	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(textViewResourceId, null, true);
	    	viewHolder = new ViewHolder();
	    	viewHolder.tvs = new TextView[rowCellResourceIds.length];
			for (int i=0; i < viewHolder.tvs.length; i++) {
				viewHolder.tvs[i] = (TextView)rowView.findViewById(rowCellResourceIds[i]);
				// Widths are applied only when a row is inflated; recycled rows keep the widths
				// they were created with.
				viewHolder.tvs[i].setLayoutParams(new LinearLayout.LayoutParams(fieldLengths[rowHeaderMapping[i]], LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			rowView.setTag(viewHolder);
	    }
	    else {
	        viewHolder = (ViewHolder) rowView.getTag();
	    }
	    // unstyled rows alternate between light grey and white
	    if (styles[position] == null) {
	    	// Integer division drops the remainder, so the test holds only for even positions:
	    	// 4/2*2 is 4 (grey), while 3/2*2 is 2 (white).
	    	rowView.setBackgroundColor((position/2*2==position) ? Color.parseColor("#F5F5F5") : Color.WHITE);
	    } else {
	    	rowView.setBackgroundColor(Color.parseColor(styles[position].getBackgroundColor()));
	    }
		for (int i=0; i < viewHolder.tvs.length; i++) {
			viewHolder.tvs[i].setText(items[position][i]);
    		// Colour and typeface are reset on every bind so a recycled view never carries a
    		// previous row's styling.
    		if (styles[position] != null) {
    			viewHolder.tvs[i].setTextColor(Color.parseColor(styles[position].getTextColor()));
        		// The font style must match exactly; any other string falls back to normal.
        		if (styles[position].getTextFontStyle().equals("bold")) {
        			viewHolder.tvs[i].setTypeface(null, Typeface.BOLD);
        		} else if (styles[position].getTextFontStyle().equals("italic")) {
        			viewHolder.tvs[i].setTypeface(null, Typeface.ITALIC);
        		} else if (styles[position].getTextFontStyle().equals("bold|italic")) {
        			viewHolder.tvs[i].setTypeface(null, Typeface.BOLD_ITALIC);
        		} else {
        			viewHolder.tvs[i].setTypeface(null, Typeface.NORMAL);
        		}
    		} else {
    			viewHolder.tvs[i].setTextColor(Color.BLACK);
    			viewHolder.tvs[i].setTypeface(null, Typeface.NORMAL);
    		}
		}
	    return rowView;
	}
	
	public float getMaxAssetNameWidth() {
		return maxAssetNameWidth;
	}

	public void setReportData(ReportData reportData) {
        this.items = reportData.getmArray();
        this.styles = reportData.getmStyles();
	}
	
	static class ViewHolder {
		public TextView[] tvs;
	}

}
