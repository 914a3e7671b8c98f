package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vehicle with video, as the video asset list gives it (read by Jackson): name and object id.
 */
public class VideoAsset implements Parcelable {

	private String name;
	private Long objectid;

	public VideoAsset() {
	}

	public VideoAsset(Parcel src) {
		this.name = src.readString();
		this.objectid = src.readLong();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getObjectid() {
		return objectid;
	}

	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(objectid);
	}

	public static final Parcelable.Creator<VideoAsset> CREATOR = new Parcelable.Creator<VideoAsset>() {
		public VideoAsset createFromParcel(Parcel in) {
			return new VideoAsset(in);
		}

		public VideoAsset[] newArray(int size) {
			return new VideoAsset[size];
		}
	};
}
