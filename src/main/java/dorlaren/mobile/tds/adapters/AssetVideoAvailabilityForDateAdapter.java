/*
 * Binds AssetVideoAvailabilityForDate records into the asset_video_availability_row layout,
 * filling the asset name, the video date with time, and an upload-status sentence chosen by
 * isStored. The ViewHolder set as the row tag caches the three TextViews, so the lookups run only
 * when convertView is null and a row is inflated.
 */
package dorlaren.mobile.tds.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;

public class AssetVideoAvailabilityForDateAdapter extends ArrayAdapter<AssetVideoAvailabilityForDate> {

	/**
	 * Array reference passed to the constructor; getView reads items[position] directly from it.
	 */
	private AssetVideoAvailabilityForDate[] items;
	private final Activity context;
	
	public AssetVideoAvailabilityForDateAdapter(Activity context, int textViewResourceId, AssetVideoAvailabilityForDate[] objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
	    ViewHolder viewHolder;
	    if (rowView == null) {
	    	LayoutInflater inflater = context.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.asset_video_availability_row, null, true);
	        viewHolder = new ViewHolder();
	        viewHolder.assetNameTv = (TextView) rowView.findViewById(R.id.assetName);
	        viewHolder.videoDateTv = (TextView) rowView.findViewById(R.id.videoDate);
	        viewHolder.videoUploadedTv = (TextView) rowView.findViewById(R.id.videoUploaded);
	        rowView.setTag(viewHolder);
	    }
	    else {
	        viewHolder = (ViewHolder) rowView.getTag();
	    }
	    AssetVideoAvailabilityForDate a = items[position];
	    viewHolder.assetNameTv.setText(a.getName());
	    // Adds the time to the date. hh is the 12-hour clock (01 to 12) and aaa is the am/pm
	    // marker, so in an English locale an evening time prints as 07:30 PM rather than 19:30.
	    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
	    viewHolder.videoDateTv.setText(formatter.format(a.getVideoDate()));
	    // Each bind writes one of the two sentences, so a recycled row never keeps the old status.
	    if (a.isStored()) {
	    	viewHolder.videoUploadedTv.setText("Video has been recorded and uploaded for this date.");
	    }
	    else {
	    	viewHolder.videoUploadedTv.setText("Video has been recorded for this date.");
	    }
	    return rowView;
	}
	
	static class ViewHolder {
		public TextView assetNameTv;
		public TextView videoDateTv;
		public TextView videoUploadedTv;
	}

}
