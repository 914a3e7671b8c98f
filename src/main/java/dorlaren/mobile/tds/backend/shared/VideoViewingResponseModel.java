/*
 * Holds a response code, message, start epoch, video URL and session ID, and can be passed between
 * Android components as a Parcelable. The CREATOR rebuilds instances through the Parcel
 * constructor, which reads the fields in exactly the order writeToParcel writes them.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoViewingResponseModel implements Parcelable {
	
	private Integer responseCode;
	private String responseMessage;
	private Long startEpoch;
	private String videoURL;
	private String videoSessionID;
	
	public static final Parcelable.Creator<VideoViewingResponseModel> CREATOR = new Parcelable.Creator<VideoViewingResponseModel>() {
        public VideoViewingResponseModel createFromParcel(Parcel in) {
            return new VideoViewingResponseModel(in);
        }

        public VideoViewingResponseModel[] newArray(int size) {
            return new VideoViewingResponseModel[size];
        }
    };
	
	/**
	 * Reads the fields in the order writeToParcel writes them; changing the order on one side
	 * alone would shift every later value into the wrong field.
	 */
	public VideoViewingResponseModel(Parcel in) {
		responseCode = in.readInt();
		responseMessage = in.readString();
		startEpoch = in.readLong();
		videoURL = in.readString();
		videoSessionID = in.readString();
	}
	
	public VideoViewingResponseModel() {}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeInt and writeLong unbox responseCode and startEpoch, so both must be set before the
		// object is parceled; the String fields may be null.
		dest.writeInt(responseCode);
        dest.writeString(responseMessage);
        dest.writeLong(startEpoch);
        dest.writeString(videoURL);
        dest.writeString(videoSessionID);
    }

	public Integer getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public Long getStartEpoch() {
		return startEpoch;
	}

	public void setStartEpoch(Long startEpoch) {
		this.startEpoch = startEpoch;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public String getVideoSessionID() {
		return videoSessionID;
	}

	public void setVideoSessionID(String videoSessionID) {
		this.videoSessionID = videoSessionID;
	}
}
