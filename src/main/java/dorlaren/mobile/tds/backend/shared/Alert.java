/*
 * Holds one alert record and carries it between Android components as a Parcelable. The record
 * holds the ids of the asset, the driver and the users who modified or resolved it, raw Long
 * timestamps each paired with a preformatted string, and status and resolution text. It also holds
 * position, speed and course, location names and video details. writeToParcel and the Parcel
 * constructor must visit the fields in exactly the same order, because a Parcel is read back by
 * position, and CREATOR passes incoming parcels to that constructor. Three write helpers and three
 * matching read helpers carry nulls through the parcel.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

public class Alert implements Parcelable {
		
	/**
	 * Boxed types throughout, so any field the caller never set stays null, and the parcel helpers
	 * below carry that null across.
	 */
	private Long objectId;
	private Long assetId;
	private Long driverId;
	private Long modifiedBy;
	private Long resolutionBy;
	private Long alertTime;
	/**
	 * Formatted counterpart of alertTime; nothing in this class derives one from the other, so
	 * callers must set both. The same holds for the resolution and modified timestamp pairs.
	 */
	private String alertTimeFormatted;
	private Long resolutionTimestamp;
	private String resolutionTimestampFormatted;
	private Long modifiedTimestamp;
	private String modifiedTimestampFormatted;
	private String status;
	private String resolution;
	private String modifiedByName;
	private String resolutionByName;
	private String message;
	private String assetName;
	private String driverName;
	private String companyLocation;
	private String location;
	private String videoUrl;
	/**
	 * Like speed and course, a missing coordinate is null here; a coordinate of exactly -1.0 is
	 * parcelled the same way as null and reads back as null.
	 */
	private Double latitude;
	private Double longitude;
	private Double speed;
	private Double course;
	
	
	private String overwrite;
	private String companyLocationFullName;
	/**
	 * In memory this field can be true, false or null. After a parcel round trip it is only true
	 * or false, because null is written as "false".
	 */
	private Boolean hasVideo;

	/**
	 * Leaves every field null; callers fill the object through the setters.
	 */
	public Alert(){
		
	}
	
	
	
	
	
	public Long getObjectId() {
		return objectId;
	}



	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}



	public Long getDriverId() {
		return driverId;
	}



	public void setDriverId(Long driverId) {
		this.driverId = driverId;
	}



	public Long getModifiedBy() {
		return modifiedBy;
	}



	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}



	public Long getResolutionBy() {
		return resolutionBy;
	}



	public void setResolutionBy(Long resolutionBy) {
		this.resolutionBy = resolutionBy;
	}



	public Long getAlertTime() {
		return alertTime;
	}



	public void setAlertTime(Long alertTime) {
		this.alertTime = alertTime;
	}



	public String getAlertTimeFormatted() {
		return alertTimeFormatted;
	}



	public void setAlertTimeFormatted(String alertTimeFormatted) {
		this.alertTimeFormatted = alertTimeFormatted;
	}



	public Long getResolutionTimestamp() {
		return resolutionTimestamp;
	}



	public void setResolutionTimestamp(Long resolutionTimestamp) {
		this.resolutionTimestamp = resolutionTimestamp;
	}



	public String getResolutionTimestampFormatted() {
		return resolutionTimestampFormatted;
	}



	public void setResolutionTimestampFormatted(String resolutionTimestampFormatted) {
		this.resolutionTimestampFormatted = resolutionTimestampFormatted;
	}



	public Long getModifiedTimestamp() {
		return modifiedTimestamp;
	}



	public void setModifiedTimestamp(Long modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}



	public String getModifiedTimestampFormatted() {
		return modifiedTimestampFormatted;
	}



	public void setModifiedTimestampFormatted(String modifiedTimestampFormatted) {
		this.modifiedTimestampFormatted = modifiedTimestampFormatted;
	}



	public String getStatus() {
		return status;
	}



	public void setStatus(String status) {
		this.status = status;
	}



	public String getResolution() {
		return resolution;
	}



	public void setResolution(String resolution) {
		this.resolution = resolution;
	}



	public String getModifiedByName() {
		return modifiedByName;
	}



	public void setModifiedByName(String modifiedByName) {
		this.modifiedByName = modifiedByName;
	}



	public String getResolutionByName() {
		return resolutionByName;
	}



	public void setResolutionByName(String resolutionByName) {
		this.resolutionByName = resolutionByName;
	}



	public String getMessage() {
		return message;
	}



	public void setMessage(String message) {
		this.message = message;
	}



	public String getAssetName() {
		return assetName;
	}



	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}



	public String getDriverName() {
		return driverName;
	}



	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}



	public String getCompanyLocation() {
		return companyLocation;
	}



	public void setCompanyLocation(String companyLocation) {
		this.companyLocation = companyLocation;
	}



	public String getLocation() {
		return location;
	}



	public void setLocation(String location) {
		this.location = location;
	}



	public String getVideoUrl() {
		return videoUrl;
	}



	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}



	public Double getLatitude() {
		return latitude;
	}



	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}



	public Double getLongitude() {
		return longitude;
	}



	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}



	public Double getSpeed() {
		return speed;
	}



	public void setSpeed(Double speed) {
		this.speed = speed;
	}



	public Double getCourse() {
		return course;
	}



	public void setCourse(Double course) {
		this.course = course;
	}



	/**
	 * Returning 0 tells Android the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android looks up this public static field by the name CREATOR to rebuild Alerts and allocate
	 * Alert arrays when unparcelling.
	 */
	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
    
    // Nulls are written as sentinels (-1 for numbers, "null" for strings) and mapped back on read.
    public void writeToParcel(Parcel dest, int flags) {
        // The order below is the wire format. Adding a field means inserting a write here and a
        // read at the same position in the Parcel constructor, or every later field is read into
        // the wrong slot.
        writeOptionalLong(this.objectId, dest);
        writeOptionalLong(this.assetId, dest);
        writeOptionalLong(this.driverId, dest);
        writeOptionalLong(this.modifiedBy, dest);
        writeOptionalLong(this.resolutionBy, dest);
        
        writeOptionalLong(this.alertTime, dest);
        writeOptionalString(this.alertTimeFormatted, dest);
        
        writeOptionalLong(this.resolutionTimestamp, dest);
        writeOptionalString(this.resolutionTimestampFormatted, dest);
        
        writeOptionalLong(this.modifiedTimestamp, dest);
        writeOptionalString(this.modifiedTimestampFormatted, dest);
        
        writeOptionalString(this.status, dest);
        writeOptionalString(this.resolution, dest);
        
        writeOptionalString(this.modifiedByName, dest);
        writeOptionalString(this.resolutionByName, dest);
        writeOptionalString(this.message, dest);
        writeOptionalString(this.assetName, dest);
        writeOptionalString(this.driverName, dest);
        writeOptionalString(this.companyLocation, dest);
        writeOptionalString(this.location, dest);
        writeOptionalString(this.videoUrl, dest);
        
        writeOptionalDouble(this.latitude, dest);
        writeOptionalDouble(this.longitude, dest);
        writeOptionalDouble(this.speed, dest);
        writeOptionalDouble(this.course, dest);
        
        writeOptionalString(this.overwrite, dest);
        writeOptionalString(this.companyLocationFullName, dest);
        // Encoded as a string through the string helper. Only Boolean.TRUE yields "true", so both
        // null and false are written as "false".
        writeOptionalString(Boolean.TRUE.equals(this.hasVideo) ? "true" : "false", dest);
       
        
    }
    
    /**
     * For example, objectId 42 is written as 42 and null is written as -1; readOptionalLong maps
     * any -1 back to null, including an id that really was -1.
     */
    private void writeOptionalLong(Long longVal, Parcel dest) {
    	if (longVal == null) {
    		dest.writeLong(-1);
    	} else {
    		dest.writeLong(longVal);
    	}
    }
    
    /**
     * The double sentinel is -1.0, so a latitude of null and one of -1.0 both arrive as null.
     */
    private void writeOptionalDouble(Double doubleVal, Parcel dest) {
    	if (doubleVal == null) {
    		dest.writeDouble(-1);
    	} else {
    		dest.writeDouble(doubleVal);
    	}
    }
    
    /**
     * The literal text "null" stands for a missing string, so a message whose text is exactly
     * "null" is read back as null.
     */
    private void writeOptionalString(String stringVal, Parcel dest) {
    	if (stringVal == null) {
    		dest.writeString("null");
    	} else {
    		dest.writeString(stringVal);
    	}
    }
    
    /**
     * Reads exactly the sequence writeToParcel produced: five ids, three timestamp pairs, eleven
     * strings, four doubles, then overwrite, companyLocationFullName and the hasVideo text.
     */
    public Alert(Parcel in) {
    	this.objectId = readOptionalLong(in);
    	this.assetId = readOptionalLong(in);
    	this.driverId = readOptionalLong(in);
        this.modifiedBy = readOptionalLong(in);
        this.resolutionBy = readOptionalLong(in);
        this.alertTime = readOptionalLong(in);
        this.alertTimeFormatted = readOptionalString(in);
        this.resolutionTimestamp = readOptionalLong(in);
        this.resolutionTimestampFormatted = readOptionalString(in);
        this.modifiedTimestamp = readOptionalLong(in);
        this.modifiedTimestampFormatted = readOptionalString(in);
        this.status = readOptionalString(in);
        this.resolution = readOptionalString(in);
        this.modifiedByName = readOptionalString(in);
        this.resolutionByName = readOptionalString(in);
        this.message = readOptionalString(in);
        this.assetName = readOptionalString(in);
        this.driverName = readOptionalString(in);
        this.companyLocation = readOptionalString(in);
        this.location = readOptionalString(in);
        this.videoUrl = readOptionalString(in);
        
        this.latitude = readOptionalDouble(in);
        this.longitude = readOptionalDouble(in);
        this.speed = readOptionalDouble(in);
        this.course = readOptionalDouble(in);
        
        this.overwrite = readOptionalString(in);
        this.companyLocationFullName = readOptionalString(in);
        // Anything other than the exact text "true" becomes Boolean.FALSE, so hasVideo is never
        // null after unparcelling.
        this.hasVideo = "true".equals(readOptionalString(in));
        
    }
    
    /**
     * readLong returns a primitive that is boxed here; the comparison with -1 unboxes it and
     * compares numerically, so the boxed identity plays no part.
     */
    private Long readOptionalLong(Parcel in) {
    	Long longVal = in.readLong();
    	if (longVal == -1) {
    		return null;
    	} else {
    		return longVal;
    	}
    }
    
    /**
     * Same scheme as readOptionalLong, with the int -1 widened to -1.0 for the comparison.
     */
    private Double readOptionalDouble(Parcel in) {
    	Double doubleVal = in.readDouble();
    	if (doubleVal == -1) {
    		return null;
    	} else {
    		return doubleVal;
    	}
    }
    
    /**
     * For parcels produced by writeToParcel, readString never returns null, because the writer
     * always sends either the text or "null". That is why equals can be called on the result
     * directly.
     */
    private String readOptionalString(Parcel in) {
    	String stringVal = in.readString();    	
    	if (stringVal.equals("null")) {
    		return null;
    	} else {
    		return stringVal;
    	}
    }





	public String getOverwrite() {
		return overwrite;
	}





	public void setOverwrite(String overwrite) {
		this.overwrite = overwrite;
	}





	public String getCompanyLocationFullName() {
		return companyLocationFullName;
	}





	public void setCompanyLocationFullName(String companyLocationFullName) {
		this.companyLocationFullName = companyLocationFullName;
	}





	public Boolean getHasVideo() {
		return hasVideo;
	}





	public void setHasVideo(Boolean hasVideo) {
		this.hasVideo = hasVideo;
	}





	/**
	 * assetId is parcelled second, right after objectId, even though its accessors sit at the end
	 * of the class.
	 */
	public Long getAssetId() {
		return assetId;
	}





	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}

}
