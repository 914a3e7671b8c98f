/*
 * Carries one message thread for an asset: the asset id and name, the thread date and text, an int
 * status and the driver's response. createListFrom turns a JSON array of thread objects into a
 * list. The Parcel constructor and writeToParcel carry all six fields in one shared order.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageThread implements Parcelable {
	/**
	 * Named status codes for a thread. threadStatus is stored as a plain int, and this class never
	 * checks it against these codes.
	 */
	public static final int MESSAGE_EXPIRED_WITHOUT_DELIVERY = 1;
	public static final int RESPONSE_RECEIVED_FROM_DRIVER = 2;
	public static final int AWAITING_DRIVER_RESPONSE = 3;
	public static final int AWAITING_DELIVERY = 4;
	/**
	 * Reads the six fields in the order writeToParcel writes them; readLong's value is boxed into
	 * the Long assetid.
	 */
	public MessageThread(Parcel in) {
		assetid = in.readLong();
		assetName = in.readString();
		threadDate = in.readString();
		threadMessage = in.readString();
		threadStatus = in.readInt();
		driverResponse = in.readString();
	}
	public MessageThread() {
		
	}
	private Long assetid;
	private String assetName;
	private String threadDate;
	private String threadMessage;
	private int threadStatus;
	private String driverResponse;
	public Long getAssetid() {
		return assetid;
	}
	public void setAssetid(Long assetid) {
		this.assetid = assetid;
	}
	public String getAssetName() {
		return assetName;
	}
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	public String getThreadDate() {
		return threadDate;
	}
	public void setThreadDate(String threadDate) {
		this.threadDate = threadDate;
	}
	public String getThreadMessage() {
		return threadMessage;
	}
	public void setThreadMessage(String threadMessage) {
		this.threadMessage = threadMessage;
	}
	
	/**
	 * Each array element must be an object holding all six keys with convertible values. A missing
	 * or unconvertible key throws JSONException out of the method, so no partial list is returned.
	 * An empty array gives an empty list. The list is presized to the array length, and each
	 * thread is added first and then filled through the same reference.
	 */
	public static List<MessageThread> createListFrom(String jsonString) throws JSONException {
		JSONArray ja = new JSONArray(jsonString);
		List<MessageThread> messageThreads = new ArrayList<MessageThread>(ja.length());
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			MessageThread thread = new MessageThread();
			messageThreads.add(thread);
			thread.setAssetid(jo.getLong("assetid"));
			thread.setAssetName(jo.getString("assetName"));
			thread.setThreadDate(jo.getString("threadDate"));
			thread.setThreadMessage(jo.getString("threadMessage"));
			thread.setThreadStatus(jo.getInt("threadStatus"));
			thread.setDriverResponse(jo.getString("driverResponse"));
		}
		return messageThreads;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(assetid);
		dest.writeString(assetName);
		dest.writeString(threadDate);
		dest.writeString(threadMessage);
		dest.writeInt(threadStatus);
		dest.writeString(driverResponse);
	}
	/**
	 * Rebuilds threads through the Parcel constructor; newArray returns the typed array the
	 * Parcelable framework asks for.
	 */
	public static final Parcelable.Creator<MessageThread> CREATOR = new Creator<MessageThread>() {

		@Override
		public MessageThread createFromParcel(Parcel source) {
			return new MessageThread(source);
		}

		@SuppressWarnings("unused")
		public MessageThread[] newArray(int size) {
			return new MessageThread[size];
		}
	};
	public String getDriverResponse() {
		return driverResponse;
	}
	public void setDriverResponse(String driverResponse) {
		this.driverResponse = driverResponse;
	}
	public int getThreadStatus() {
		return threadStatus;
	}
	public void setThreadStatus(int threadStatus) {
		this.threadStatus = threadStatus;
	}
}
