/*
 * Describes video availability for one asset's camera on a given date and carries it across
 * Android parcels. It holds names, asset and camera ids, a stored flag, a start value and a
 * stored-seconds count. writeToParcel and the Parcel constructor handle the fields in the same
 * order. Boxed Longs go through writeValue and readValue, which preserve null, while the Date and
 * the boolean use hand-made encodings.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AssetCameraVideoAvailabilityForDate implements Parcelable {

	private String name;
	private Long assetId;
	private Date videoDate;
	private Long cameraId;
	private String camera;
	/**
	 * Primitive, so it defaults to false and is never null, unlike the boxed fields around it.
	 */
	private boolean stored;
	private Long epochStart;
	private Long storedSecondsInHour;

	public AssetCameraVideoAvailabilityForDate(){
		
	}
	


	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AssetCameraVideoAvailabilityForDate> CREATOR = new Parcelable.Creator<AssetCameraVideoAvailabilityForDate>() {
        public AssetCameraVideoAvailabilityForDate createFromParcel(Parcel in) {
            return new AssetCameraVideoAvailabilityForDate(in);
        }

        public AssetCameraVideoAvailabilityForDate[] newArray(int size) {
            return new AssetCameraVideoAvailabilityForDate[size];
        }
    };
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // writeValue writes a type tag before the value, so a null Long survives the trip, and
        // readValue returns a Long or null that the reader casts back.
        dest.writeValue(assetId);
        
        // 0 marks a missing date
        if (videoDate != null) {
        	// The Date travels as its millisecond count; a date at exactly 0 milliseconds is
        	// written the same as null.
        	dest.writeLong(videoDate.getTime());
        } else {
        	dest.writeLong(0l);
        }
        
        dest.writeValue(cameraId);
        
        dest.writeString(camera);
        
    	// Encoded as 1 or 0; the reader treats only 1 as true.
    	if (stored) {
    		dest.writeInt(1);
    	} else {
    		dest.writeInt(0);
    	}
    	
        dest.writeValue(epochStart);
        
       dest.writeValue(storedSecondsInHour);
    }
    
    
    public AssetCameraVideoAvailabilityForDate(Parcel in) {
    	
    	this.name = in.readString(); 
    	// A null class loader is enough here because Long is one of the types readValue recognises
    	// from its tag.
    	this.assetId = (Long) in.readValue(null);
    		long readVideoDate = in.readLong();
    		// Mirrors the writer: a 0 leaves videoDate null instead of creating a Date at 0
    		// milliseconds.
    		if (readVideoDate != 0l) {
    			this.videoDate = new Date(readVideoDate);
    		}
    		this.cameraId = (Long) in.readValue(null);
    		this.camera = in.readString();
    		
    		this.stored = in.readInt() == 1;
    		this.epochStart = (Long) in.readValue(null);
    		this.storedSecondsInHour = (Long) in.readValue(null);
    	
        
    }



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public Date getVideoDate() {
		return videoDate;
	}



	public void setVideoDate(Date videoDate) {
		this.videoDate = videoDate;
	}



	public boolean isStored() {
		return stored;
	}



	public void setStored(boolean stored) {
		this.stored = stored;
	}





	public Long getAssetId() {
		return assetId;
	}





	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}



	public Long getCameraId() {
		return cameraId;
	}



	public void setCameraId(Long cameraId) {
		this.cameraId = cameraId;
	}



	public String getCamera() {
		return camera;
	}



	public void setCamera(String camera) {
		this.camera = camera;
	}



	public Long getEpochStart() {
		return epochStart;
	}



	public void setEpochStart(Long epochStart) {
		this.epochStart = epochStart;
	}



	public Long getStoredSecondsInHour() {
		return storedSecondsInHour;
	}



	public void setStoredSecondsInHour(Long storedSecondsInHour) {
		this.storedSecondsInHour = storedSecondsInHour;
	}

}
