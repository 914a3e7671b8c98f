package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a vehicle's conversation. type 1 is a message sent to the driver, any other a
 * reply from the driver. messageStatus uses the thread status values: 1 expired, 2 driver
 * responded, 3 awaiting response, 4 awaiting delivery.
 */
public class MessageHistoryItem implements Parcelable {

	private String messageDate;
	private String messageText;
	private int type;
	private int messageStatus;

	public MessageHistoryItem() {
	}

	public MessageHistoryItem(Parcel src) {
		messageDate = src.readString();
		messageText = src.readString();
		type = src.readInt();
		messageStatus = src.readInt();
	}

	/**
	 * Parses a JSON array of message objects. All four keys are required on every element: a
	 * missing one throws JSONException and no list is returned.
	 */
	public static List<MessageHistoryItem> createListFrom(String jsonString) throws JSONException {
		JSONArray ja = new JSONArray(jsonString);
		List<MessageHistoryItem> list = new ArrayList<MessageHistoryItem>(ja.length());
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			MessageHistoryItem item = new MessageHistoryItem();
			item.messageDate = jo.getString("messageDate");
			item.messageText = jo.getString("messageText");
			item.type = jo.getInt("type");
			item.messageStatus = jo.getInt("messageStatus");
			list.add(item);
		}
		return list;
	}

	public String getMessageDate() {
		return messageDate;
	}

	public String getMessageText() {
		return messageText;
	}

	public int getType() {
		return type;
	}

	public int getMessageStatus() {
		return messageStatus;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageDate);
		dest.writeString(messageText);
		dest.writeInt(type);
		dest.writeInt(messageStatus);
	}

	public static final Parcelable.Creator<MessageHistoryItem> CREATOR = new Parcelable.Creator<MessageHistoryItem>() {
		public MessageHistoryItem createFromParcel(Parcel in) {
			return new MessageHistoryItem(in);
		}

		public MessageHistoryItem[] newArray(int size) {
			return new MessageHistoryItem[size];
		}
	};
}
