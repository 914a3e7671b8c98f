/*
 * Binds an array of AssetVideoAvailability records to list rows. Each row is an inflated
 * asset_video_availability_row showing the asset name, the video date and one of two fixed
 * upload-status sentences. A ViewHolder kept as the row's tag lets recycled rows skip the three
 * findViewById lookups, so the lookups run once per inflated row and each bind only rewrites text.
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
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;

public class AssetVideoAvailabilityAdapter extends ArrayAdapter<AssetVideoAvailability> {

	/**
	 * Holds the array reference the constructor receives; getView indexes it by position, which
	 * must be below its length.
	 */
	private AssetVideoAvailability[] items;
	private final Activity context;
	
	public AssetVideoAvailabilityAdapter(Activity context, int textViewResourceId, AssetVideoAvailability[] objects) {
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
	    AssetVideoAvailability a = items[position];
	    viewHolder.assetNameTv.setText(a.getName());
	    // Date only, with two-digit month and day and a four-digit year, using the device's
	    // default locale and time zone.
	    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	    viewHolder.videoDateTv.setText(formatter.format(a.getVideoDate()));
	    // Every row gets one of the two sentences, so no status text survives from a recycled row.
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
