/*
 * Holds a map viewport as a latitude/longitude box in degrees, plus a company location id. reset()
 * turns the box edges and the box center into integer microdegree (E6) values. The E6 fields stay
 * 0 until reset() or their own setters run. Equality and hashing look only at the four edge E6
 * values, so reset() must run before two models can be compared by their boxes. All eleven fields
 * go through a Parcel in one fixed order, shared by the Parcel constructor and writeToParcel.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class HomeViewModel implements Parcelable {
	/**
	 * Returns companyLocationId, the same value getCompanyLocationId gives, and writes nothing.
	 */
	public long saveHomeViewModel() {
		return companyLocationId;
	}

	public void setCompanyLocationId(long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	public HomeViewModel() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: four doubles, the long id, then
	 * six ints. A change to one side must be mirrored on the other, or values shift into the wrong
	 * fields.
	 */
	public HomeViewModel(Parcel inParcel) {
		minLatitude = inParcel.readDouble();
		minLongitude = inParcel.readDouble();
		maxLatitude = inParcel.readDouble();
		maxLongitude = inParcel.readDouble();
		companyLocationId = inParcel.readLong();
		minLatE6 = inParcel.readInt();		
		maxLatE6 = inParcel.readInt();
		minLonE6 = inParcel.readInt();
		maxLonE6 = inParcel.readInt();
		cpLatE6 = inParcel.readInt();
		cpLonE6 = inParcel.readInt();
	}

	private double minLatitude;
	private double minLongitude;
	private double maxLatitude;
	private double maxLongitude;
	private long companyLocationId;
	
	public double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(double maxLatitude) {
		this.maxLatitude = maxLatitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	private int minLatE6;
	private int maxLatE6;
	private int minLonE6;
	private int maxLonE6;
	private int cpLatE6;
	private int cpLonE6;
	
	public void reset() {
		// Each E6 value is degrees times one million cast to int, which truncates toward zero. For
		// example, 45.1234567 becomes 45123456 and -45.1234567 becomes -45123456.
		minLatE6 = (int) (minLatitude * 1e6);
		maxLatE6 = (int) (maxLatitude * 1e6);
		minLonE6 = (int) (minLongitude * 1e6);
		maxLonE6 = (int) (maxLongitude * 1e6);
		// LatLng clamps latitude into -90..90 and wraps longitude into -180..180. LatLngBounds
		// rejects a southwest latitude above the northeast one, so minLatitude must not exceed
		// maxLatitude.
		LatLng sw = new LatLng(minLatitude, minLongitude);
		LatLng ne = new LatLng(maxLatitude, maxLongitude);
		LatLngBounds bnds = new LatLngBounds(sw, ne);
		// The center latitude is the midpoint: 10 and 20 give 15, stored as 15000000. If
		// minLongitude is greater than maxLongitude, the bounds are taken to cross the 180th
		// meridian and the center longitude is computed across it.
		LatLng cp = bnds.getCenter();
		cpLatE6 = (int) (cp.latitude * 1e6);
		cpLonE6 = (int) (cp.longitude * 1e6);
	}
	
	public int getMinLatE6() {
		return minLatE6;
	}

	public void setMinLatE6(int in) {
		minLatE6 = in;
	}

	public int getMaxLatE6() {
		return maxLatE6;
	}

	public void setMaxLatE6(int in) {
		maxLatE6 = in;
	}

	public void setMinLonE6(int in) {
		minLonE6 = in;
	}

	public int getMinLonE6() {
		return minLonE6;
	}

	public void setMaxLonE6(int in) {
		maxLonE6 = in;
	}
	
	public int getMaxLonE6() {
		return maxLonE6;
	}
	
	public int getCpLatE6() {
		return cpLatE6;
	}
	
	public void setCpLatE6(int in) {
		cpLatE6 = in;
	}
	
	public int getCpLonE6() {
		return cpLonE6;
	}

	public void setCpLonE6(int in) {
		cpLonE6 = in;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(minLatitude);
		dest.writeDouble(minLongitude);
		dest.writeDouble(maxLatitude);
		dest.writeDouble(maxLongitude);
		dest.writeLong(companyLocationId);
		dest.writeInt(minLatE6);
		dest.writeInt(maxLatE6);
		dest.writeInt(minLonE6);
		dest.writeInt(maxLonE6);
		dest.writeInt(cpLatE6);
		dest.writeInt(cpLonE6);
	}

	public static final Parcelable.Creator<HomeViewModel> CREATOR = new Creator<HomeViewModel>() {

		@Override
		public HomeViewModel createFromParcel(Parcel source) {
			return new HomeViewModel(source);
		}
	
		@SuppressWarnings("unused")
		public HomeViewModel[] newArray(int size) {
			return new HomeViewModel[size];
		}
	};
	
	@Override
	public boolean equals(Object o) {
		if (null == o) return false;
		if (! (o instanceof HomeViewModel)) return false;
		HomeViewModel hvm = (HomeViewModel) o;
		// Compares only the four edge E6 values and ignores the degree doubles, the center values
		// and companyLocationId. Models whose doubles differ but were never reset are therefore
		// equal.
		return hvm.minLatE6 == minLatE6 && hvm.maxLatE6 == maxLatE6 && hvm.minLonE6 == minLonE6 && hvm.maxLonE6 == maxLonE6; 
	}

	@Override
	public int hashCode() {
		// Hashes the same four ints that equals compares, so equal models always get equal hash
		// codes.
		return java.util.Arrays.hashCode(new int[] { minLatE6, maxLatE6, minLonE6, maxLonE6 });
	}

	public long getCompanyLocationId() {
		return companyLocationId;
	}
}
