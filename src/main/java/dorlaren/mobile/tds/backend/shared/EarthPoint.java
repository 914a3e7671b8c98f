/*
 * Immutable latitude and longitude in degrees that can be passed between Android components in a
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order, latitude first,
 * or the two values swap.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the earth in degrees. The E6 getters give degrees times one million, the form the
 * map preferences store.
 */
public class EarthPoint implements Parcelable {

	private final double latitude;
	private final double longitude;

	public EarthPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Java evaluates arguments left to right, so the first double read becomes the latitude, the
	 * same order writeToParcel writes.
	 */
	public EarthPoint(Parcel src) {
		this(src.readDouble(), src.readDouble());
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The cast truncates toward zero: 12.3456789 gives 12345678 and -12.3456789 gives -12345678.
	 * Any value within ±180 degrees fits an int.
	 */
	public int getLatitudeE6() {
		return (int) (latitude * 1000000);
	}

	public int getLongitudeE6() {
		return (int) (longitude * 1000000);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<EarthPoint> CREATOR = new Parcelable.Creator<EarthPoint>() {
		public EarthPoint createFromParcel(Parcel in) {
			return new EarthPoint(in);
		}

		public EarthPoint[] newArray(int size) {
			return new EarthPoint[size];
		}
	};
}
