/*
 * Feeds an expandable list of alert groups. Each TDSMonitorGroup is a group row showing its name
 * and active-alert count, and each TDSMonitor in its asset monitor list is a child row with asset,
 * driver and message. The groups list is copied into an array that the getters index by group
 * position. Both row kinds take colours from the group's priority: 3 and 2 each get their own
 * style, and any other value gets a third. When hasAlertLog is set at inflation time, tapping a
 * child row passes its alert id to MapActivity.editAlert.
 */
package dorlaren.mobile.tds.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import dorlaren.mobile.tds.MapActivity;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.TDSMonitor;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;

public class TDSMonitorGroupExpandableListAdapter extends BaseExpandableListAdapter {
	private TDSMonitorGroup[] groups;
	private final Context context;
	/**
	 * Decides, for each inflated child row, whether a click listener is attached or the edit image
	 * is hidden.
	 */
	private boolean hasAlertLog;

	public TDSMonitorGroupExpandableListAdapter(Activity context, List<TDSMonitorGroup> groups, boolean hasAlertLog) {
		this.context = context;
		this.setAlertMonitorGroups(groups);
		this.hasAlertLog = hasAlertLog;
	}

	/**
	 * Copies the list's elements in iteration order into a new array; null gives an empty array,
	 * so getGroupCount returns 0 instead of failing.
	 */
	public void setAlertMonitorGroups(List<TDSMonitorGroup> groups) {
		int i = 0;
		if (groups == null) {
			this.groups = new TDSMonitorGroup[0];
		} else {
			this.groups = new TDSMonitorGroup[groups.size()];
			
			for (TDSMonitorGroup g : groups) {
				this.groups[i] = g;
				i++;
			}
		}
	}		
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups[groupPosition].getAssetMonitors().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
	    TDSMonitorGroup g;
	    TDSMonitor m;
		
	    m = groups[groupPosition].getAssetMonitors().get(childPosition);
	    g = groups[groupPosition];
	    
	    ChildViewHolder viewHolder;
		if (convertView == null) {
	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.tds_monitor_summary_row, null, true);
		    
		    // The listener is fixed at inflation and reads the holder from the view's tag only
		    // when clicked, so it opens the alert the row shows at that moment, even after
		    // recycling.
		    if (hasAlertLog) {
			    convertView.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// The following call assumes context is a MapActivity; any other Activity
						// makes that cast throw ClassCastException.
						ChildViewHolder viewHolder = (ChildViewHolder) v.getTag();
						((MapActivity) context).editAlert(viewHolder.alertObjectId);
					}
		    		
		    	});
		    } else {
		    	// INVISIBLE hides the edit image but keeps its space in the layout, so rows line
		    	// up whether or not editing is offered.
		    	convertView.findViewById(R.id.editImageHolder).setVisibility(View.INVISIBLE);
		    }
	        
		    viewHolder = new ChildViewHolder();
	        viewHolder.assetNameTv = (TextView) convertView.findViewById(R.id.assetName);
	        viewHolder.assetNameTv.setGravity(Gravity.CENTER_HORIZONTAL);
	        viewHolder.driverNameTv = (TextView) convertView.findViewById(R.id.driverName);
	        viewHolder.driverNameTv.setGravity(Gravity.CENTER_HORIZONTAL);
	        viewHolder.messageTv = (TextView) convertView.findViewById(R.id.message);
	        convertView.setTag(viewHolder);
		}
		else {
	        viewHolder = (ChildViewHolder) convertView.getTag();
	    }
	    // row colour follows the group's priority
	    if (g.getPriority().equals(3))
	    	convertView.setBackgroundColor(Color.parseColor("#EE6A50"));
	    else if (g.getPriority().equals(2))
	    	convertView.setBackgroundColor(Color.parseColor("#FFCC11"));
	    else
	    	convertView.setBackgroundColor(Color.parseColor("#FFFFAA"));
	    
	    
	    // Stored on the holder for the click listener; each rebind overwrites it with this
	    // monitor's id.
	    viewHolder.alertObjectId = m.getAlertObjectId();
	    viewHolder.assetNameTv.setText(m.getAssetName());
	    viewHolder.driverNameTv.setText(m.getDriverName());
	    // With an event date the message reads "date - message"; without one, only the message is
	    // shown.
	    if (m.getEventDate() != null)
	    	viewHolder.messageTv.setText(m.getEventDate() + " - " + m.getMessage());
	    else
	    	viewHolder.messageTv.setText(m.getMessage());
	    
	    return convertView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups[groupPosition].getAssetMonitors().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder viewHolder;
		
	    View rowView = convertView;
	    TDSMonitorGroup a = groups[groupPosition];
	    if (rowView == null) {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rowView = inflater.inflate(R.layout.tds_monitor_detail_row, null, true);
	        viewHolder = new GroupViewHolder();
	        viewHolder.alertNameTv = (TextView) rowView.findViewById(R.id.alertName);
	        viewHolder.alertCountTv = (TextView) rowView.findViewById(R.id.alertCount);
	        rowView.setTag(viewHolder);
	    }
	    else {
	        viewHolder = (GroupViewHolder) rowView.getTag();
	    }
	    // Text is set to the same colour in all three branches; only the background depends on
	    // priority.
	    if (a.getPriority().equals(3)) {
	    	viewHolder.alertNameTv.setBackgroundColor(Color.parseColor("#FF3030"));
	        viewHolder.alertNameTv.setTextColor(Color.parseColor("#000000"));
	    	viewHolder.alertCountTv.setBackgroundColor(Color.parseColor("#FF3030"));
	        viewHolder.alertCountTv.setTextColor(Color.parseColor("#000000"));
	    } else if (a.getPriority().equals(2)) {
	    	viewHolder.alertNameTv.setBackgroundColor(Color.parseColor("#FFA824"));
	        viewHolder.alertNameTv.setTextColor(Color.parseColor("#000000"));
	    	viewHolder.alertCountTv.setBackgroundColor(Color.parseColor("#FFA824"));
	        viewHolder.alertCountTv.setTextColor(Color.parseColor("#000000"));
	    } else {
	    	viewHolder.alertNameTv.setBackgroundColor(Color.parseColor("#FFFF7E"));
	        viewHolder.alertNameTv.setTextColor(Color.parseColor("#000000"));
	    	viewHolder.alertCountTv.setBackgroundColor(Color.parseColor("#FFFF7E"));
	        viewHolder.alertCountTv.setTextColor(Color.parseColor("#000000"));
	    }
	    viewHolder.alertNameTv.setText(a.getName());
	    // Singular only for exactly one monitor: 1 gives "1 active alert", while 0 or 5 give "0
	    // active alerts" and "5 active alerts".
	    String alertStr = " active alert";
	    if (a.getAssetMonitors().size() != 1)
	    	alertStr = " active alerts";
	    viewHolder.alertCountTv.setText(a.getAssetMonitors().size() + alertStr);
	    return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	static class GroupViewHolder {
		public TextView alertNameTv;
		public TextView alertCountTv;
	}

	static class ChildViewHolder {
		public TextView assetNameTv;
		public TextView driverNameTv;
		public TextView messageTv;
		/**
		 * Boxed id copied from the monitor at bind time and read by the row's click listener.
		 */
		public Long alertObjectId;
	}

	/**
	 * Affects only child rows inflated after the call; rows already created keep their listener or
	 * hidden edit image.
	 */
	public void setHasAlertLog(boolean hasAlertLog) {
		this.hasAlertLog = hasAlertLog;
	}

}
