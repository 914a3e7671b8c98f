/*
 * Groups TDSMonitor entries under a name, with a next-check string and an Integer priority, and
 * moves them through a Parcel. writeToParcel writes name, nextCheck, priority and then the monitor
 * list. The Parcel constructor reads them back in that order.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TDSMonitorGroup implements Parcelable {

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	private String nextCheck;
	public String getNextCheck() {
		return nextCheck;
	}
	public void setNextCheck(String in) {
		nextCheck = in;
	}
	
	/**
	 * getAssetMonitors returns this list itself, so callers who add to it change the group. It
	 * starts empty rather than null.
	 */
	private List<TDSMonitor> tdsMonitors = new ArrayList<TDSMonitor>();
	public List<TDSMonitor> getAssetMonitors() {
		return tdsMonitors;
	}
	public void setAssetMonitors(List<TDSMonitor> in) {
		tdsMonitors = in;
	}
	
	private Integer priority;
	
	public TDSMonitorGroup() {
		
	}
	
	public TDSMonitorGroup(Parcel in) {
		name = in.readString();
		nextCheck = in.readString();
		// readInt returns a primitive that is boxed into the Integer field.
		priority = in.readInt();
		// A fresh list is needed because readList appends to the list it is given rather than
		// replacing it. The TDSMonitor class loader lets each element be rebuilt.
		tdsMonitors = new ArrayList<TDSMonitor>();
		in.readList(tdsMonitors, TDSMonitor.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(nextCheck);
		dest.writeInt(priority);
		dest.writeList(tdsMonitors);
	}

	public static final Parcelable.Creator<TDSMonitorGroup> CREATOR = new Creator<TDSMonitorGroup>() {
	
		@Override
		public TDSMonitorGroup createFromParcel(Parcel source) {
			return new TDSMonitorGroup(source);
		}
	
		@SuppressWarnings("unused")
		public TDSMonitorGroup[] newArray(int size) {
			return new TDSMonitorGroup[size];
		}
	};
	public Integer getPriority() {
		return priority;
	}
	public void setPriority(Integer in) {
		priority = in;
	}
}
