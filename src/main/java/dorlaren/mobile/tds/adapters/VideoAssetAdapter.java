/*
 * Renders MessageThread records as message_thread_row list rows, binding them exactly as
 * MessageThreadAdapter does: asset name, thread message, a status line from string resources and
 * the thread date. A ViewHolder cached in the row tag avoids repeating the four findViewById calls
 * when the list hands back a recycled view.
 */
package dorlaren.mobile.tds.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.MessageThread;

public class VideoAssetAdapter extends ArrayAdapter<MessageThread> {

	/**
	 * Array reference given to the constructor; getView reads items[position] from it.
	 */
	private MessageThread[] items;
	private final Activity context;
	
	public VideoAssetAdapter(Activity context, int textViewResourceId, MessageThread[] objects) {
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
	        rowView = inflater.inflate(R.layout.message_thread_row, null, true);
	        viewHolder = new ViewHolder();
	        viewHolder.assetNameTv = (TextView) rowView.findViewById(R.id.assetName);
	        viewHolder.threadMessageTv = (TextView) rowView.findViewById(R.id.threadMessage);
	        viewHolder.threadStatusTv = (TextView) rowView.findViewById(R.id.threadStatus);
	        viewHolder.threadDateTv = (TextView) rowView.findViewById(R.id.threadDate);
	        rowView.setTag(viewHolder);
	    }
	    else {
	        viewHolder = (ViewHolder) rowView.getTag();
	    }
	    MessageThread m = items[position];
	    viewHolder.assetNameTv.setText(m.getAssetName());
	    viewHolder.threadMessageTv.setText(m.getThreadMessage());
	    // Only the four listed status constants produce text; any other value leaves the status
	    // view as it was before this call.
	    switch (m.getThreadStatus()) {
	    case MessageThread.MESSAGE_EXPIRED_WITHOUT_DELIVERY:
	    	viewHolder.threadStatusTv.setText(context.getResources().getString(R.string.expired_without_delivery));
	    	break;
	    case MessageThread.AWAITING_DELIVERY:
	    	viewHolder.threadStatusTv.setText(context.getResources().getString(R.string.awaiting_delivery));
	    	break;
	    case MessageThread.AWAITING_DRIVER_RESPONSE:
	    	viewHolder.threadStatusTv.setText(context.getResources().getString(R.string.awaiting_driver_response));
	    	break;
	    case MessageThread.RESPONSE_RECEIVED_FROM_DRIVER:
	    	// Resource text is followed directly by getDriverResponse(); the code inserts no space
	    	// or punctuation between them.
	    	viewHolder.threadStatusTv.setText(context.getResources().getString(R.string.driver_responded) + m.getDriverResponse());
	    	break;
	    }
	    // The thread date is set exactly as getThreadDate() returns it.
	    viewHolder.threadDateTv.setText(m.getThreadDate());
	    return rowView;
	}
	
	static class ViewHolder {
		public TextView assetNameTv;
		public TextView threadMessageTv;
		public TextView threadStatusTv;
		public TextView threadDateTv;
	}

}
