/*
 * Parcelable record of video availability that carries the same name, id, optional date and stored
 * flag as the per-object record, plus a camera id, a camera label, epochStart and a stored-seconds
 * count. Fields cross the Parcel in one fixed order. The Parcel constructor must read exactly what
 * writeToParcel writes, so both change together.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AssetVideoAvailabilityForDate implements Parcelable {

    private String name;
    private Long assetId;
    private Date videoDate;
    private boolean stored;
    private Long cameraId;
    private String camera;
    private Long epochStart;
    private Long storedSecondsInHour;

    public static final Creator<AssetVideoAvailabilityForDate> CREATOR = new Creator<AssetVideoAvailabilityForDate>() {
        @Override
        public AssetVideoAvailabilityForDate createFromParcel(Parcel in) {
            return new AssetVideoAvailabilityForDate(in);
        }

        @Override
        public AssetVideoAvailabilityForDate[] newArray(int size) {
            return new AssetVideoAvailabilityForDate[size];
        }
    };

    public AssetVideoAvailabilityForDate(Parcel source){
        this.name = source.readString();
        this.assetId = source.readLong();
        // Zero stands for no date here, matching the write side, so a real Date at 0 ms reads back
        // as null.
        long date = source.readLong();
        if( date != 0) {
            this.videoDate = new Date(date);
        }
        // The flag travels as an int, and only 1 reads as true; any other value reads as false.
        stored = (source.readInt() == 1);
        // The camera and timing fields come after the flag because writeToParcel appends them in
        // this order. Reading them before the flag would shift every value.
        this.cameraId = source.readLong();
        this.camera = source.readString();
        this.epochStart = source.readLong();
        this.storedSecondsInHour = source.readLong();
    }

    public AssetVideoAvailabilityForDate(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        // assetId, cameraId, epochStart and storedSecondsInHour are written with writeLong, so the
        // boxed values are unboxed here and each must be non-null before the object is parcelled.
        parcel.writeLong(assetId);
        if(videoDate != null) {
            parcel.writeLong(videoDate.getTime());
        } else {
            parcel.writeLong(0);
        }
        if(stored) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeLong(cameraId);
        parcel.writeString(camera);
        parcel.writeLong(epochStart);
        parcel.writeLong(storedSecondsInHour);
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
