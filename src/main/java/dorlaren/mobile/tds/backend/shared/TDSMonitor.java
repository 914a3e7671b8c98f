/*
 * Mutable bean for one monitor alert that can also travel in a Parcel. The setters fill it one
 * field at a time. writeToParcel and the Parcel constructor read and write the five Strings and
 * then the id in one fixed order, so any new field must be added at the same place in both.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alert of a TDS monitor group, as the monitor summary lists it. priority stays the String of
 * the summary row; the alert object id is null until set.
 */
public class TDSMonitor implements Parcelable {

	private String assetName;
	private String priority;
	private String driverName;
	private String eventDate;
	private String message;
	/**
	 * Boxed so it can be null, which is its value until setAlertObjectId is called.
	 */
	private Long alertObjectId;

	public TDSMonitor() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a mismatch would shift every later field.
	 */
	public TDSMonitor(Parcel src) {
		assetName = src.readString();
		priority = src.readString();
		driverName = src.readString();
		eventDate = src.readString();
		message = src.readString();
		// readValue gives back the boxed Long, or null if null was written, so an unset id stays
		// unset after the round trip.
		alertObjectId = (Long) src.readValue(Long.class.getClassLoader());
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getAlertObjectId() {
		return alertObjectId;
	}

	public void setAlertObjectId(Long alertObjectId) {
		this.alertObjectId = alertObjectId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(assetName);
		dest.writeString(priority);
		dest.writeString(driverName);
		dest.writeString(eventDate);
		dest.writeString(message);
		// writeValue records the value's type as well, so a null id can be written, which
		// writeLong could not do.
		dest.writeValue(alertObjectId);
	}

	public static final Parcelable.Creator<TDSMonitor> CREATOR = new Parcelable.Creator<TDSMonitor>() {
		public TDSMonitor createFromParcel(Parcel in) {
			return new TDSMonitor(in);
		}

		public TDSMonitor[] newArray(int size) {
			return new TDSMonitor[size];
		}
	};
}
