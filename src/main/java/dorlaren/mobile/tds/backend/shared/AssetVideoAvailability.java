/*
 * Carries one video-availability record (a name, an object id, an optional video date and a stored
 * flag) between Android components by writing its fields into a Parcel and reading them back in
 * the same order. The Parcel constructor and writeToParcel work as a pair: a field added, removed
 * or reordered in one must change in the other, or every later read picks up the wrong value.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AssetVideoAvailability implements Parcelable {

    private String name;
    private Long objectid;
    private Date videoDate;
    private boolean stored;

    /**
     * Lets the Android framework rebuild single instances and typed arrays when this object
     * arrives in a Parcel or Bundle.
     */
    public static final Creator<AssetVideoAvailability> CREATOR = new Creator<AssetVideoAvailability>() {
        @Override
        public AssetVideoAvailability createFromParcel(Parcel in) {
            return new AssetVideoAvailability(in);
        }

        @Override
        public AssetVideoAvailability[] newArray(int size) {
            return new AssetVideoAvailability[size];
        }
    };

    public AssetVideoAvailability(Parcel source){
        this.name = source.readString();
        this.objectid = source.readLong();
        // A value of 0 is the marker writeToParcel uses for a missing date, so a Date of exactly 0
        // ms past the epoch also comes back as null.
        long date = source.readLong();
        if( date != 0) {
            this.videoDate = new Date(date);
        }
            stored = (source.readInt() == 1);
    }

    public AssetVideoAvailability(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeLong(objectid);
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
}
