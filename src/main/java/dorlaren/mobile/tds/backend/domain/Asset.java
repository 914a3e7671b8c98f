package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asset is a domain class for all the asset information.
 * 
 */
public class Asset implements Parcelable {
	/**
	 * Parcelable form of one asset. The fields below follow the Parcel order. The Parcel
	 * constructor and writeToParcel must handle the same fields, with the same types, in the same
	 * sequence. If they differ, every later field is read from the wrong bytes. companyLocationId
	 * takes no part in equals or hashCode.
	 */
	private long companyLocationId;

	private int assetId;
	private String assetName;

	private String address;
	private String city;
	private String state;

	private String geoArea;
	private String networkId;

	/**
	 * Each time is held twice, as int seconds and as formatted text. The two are set separately,
	 * and nothing here keeps them in agreement.
	 */
	private int locTimestampSeconds;
	private String locTimestampFormatted;

	private int lastCommSeconds;
	private String lastCommFormatted;

	/**
	 * motionState is an int code, and its value is not checked here.
	 */
	private int motionState;
	private int motionStateSeconds;
	private int idlingSeconds;

	private String routeName;
	private String runName;
	private String tripCode;

	private String signedInDriverName;
	private String dispatchedDriverName;

	private double lat;
	private double lon;
	private double speed;
	private double course;

	private int dailySummaryFeetTraveled;
	private int dailySummaryStops;
	private int dailySummaryIdlingSeconds;
	private int dailySummaryTravelingSeconds;
	private int dailySummaryTotalAlerts;
	private int dailySummaryOpenAlerts;

	/**
	 * Rebuilds an asset from a Parcel written by writeToParcel. Each read must match the write at
	 * the same position: readLong for companyLocationId, then readInt, readString and readDouble
	 * as written. A string written as null comes back as null.
	 */
	public Asset(Parcel in) {
		companyLocationId = in.readLong();
		assetId = in.readInt();
		assetName = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		geoArea = in.readString();
		networkId = in.readString();
		locTimestampSeconds = in.readInt();
		locTimestampFormatted = in.readString();
		lastCommSeconds = in.readInt();
		lastCommFormatted = in.readString();
		motionState = in.readInt();
		motionStateSeconds = in.readInt();
		idlingSeconds = in.readInt();
		routeName = in.readString();
		runName = in.readString();
		tripCode = in.readString();
		signedInDriverName = in.readString();
		dispatchedDriverName = in.readString();
		lat = in.readDouble();
		lon = in.readDouble();
		speed = in.readDouble();
		course = in.readDouble();
		dailySummaryFeetTraveled = in.readInt();
		dailySummaryStops = in.readInt();
		dailySummaryIdlingSeconds = in.readInt();
		dailySummaryTravelingSeconds = in.readInt();
		dailySummaryTotalAlerts = in.readInt();
		dailySummaryOpenAlerts = in.readInt();
	}

	/**
	 * Leaves every number at 0 and every string null. An asset built this way has assetId 0 and
	 * equals every other asset whose id is 0.
	 */
	public Asset() {
	}

	/**
	 * The hash is the asset id alone, which keeps it consistent with equals. If assetId changes
	 * while the asset is in a HashSet or is a HashMap key, the entry is left in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		return assetId;
	}

	/**
	 * Two assets are equal when their ids match, whatever their other fields or company location.
	 * A set of assets therefore keeps one entry per id. Because of the instanceof test, a subclass
	 * instance can equal a plain Asset.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && (o instanceof Asset) && this.assetId == ((Asset) o).getAssetId();
	}

	/**
	 * @return the assetName
	 */
	public String getAssetName() {
		return assetName;
	}

	/**
	 * @param assetName
	 *            the assetName to set
	 */
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the geoArea
	 */
	public String getGeoArea() {
		return geoArea;
	}

	/**
	 * @param geoArea
	 *            the geoArea to set
	 */
	public void setGeoArea(String geoArea) {
		this.geoArea = geoArea;
	}

	/**
	 * @return the networkId
	 */
	public String getNetworkId() {
		return networkId;
	}

	/**
	 * @param networkId
	 *            the networkId to set
	 */
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	/**
	 * @return the locTimestampFormatted
	 */
	public String getLocTimestampFormatted() {
		return locTimestampFormatted;
	}

	/**
	 * @param locTimestampFormatted
	 *            the locTimestampFormatted to set
	 */
	public void setLocTimestampFormatted(String locTimestampFormatted) {
		this.locTimestampFormatted = locTimestampFormatted;
	}

	/**
	 * @return the lastCommFormatted
	 */
	public String getLastCommFormatted() {
		return lastCommFormatted;
	}

	/**
	 * @param lastCommFormatted
	 *            the lastCommFormatted to set
	 */
	public void setLastCommFormatted(String lastCommFormatted) {
		this.lastCommFormatted = lastCommFormatted;
	}

	/**
	 * @return the motionState
	 */
	public int getMotionState() {
		return motionState;
	}

	/**
	 * @param motionState
	 *            the motionState to set
	 */
	public void setMotionState(int motionState) {
		this.motionState = motionState;
	}

	/**
	 * @return the routeName
	 */
	public String getRouteName() {
		return routeName;
	}

	/**
	 * @param routeName
	 *            the routeName to set
	 */
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	/**
	 * @return the runName
	 */
	public String getRunName() {
		return runName;
	}

	/**
	 * @param runName
	 *            the runName to set
	 */
	public void setRunName(String runName) {
		this.runName = runName;
	}

	/**
	 * @return the tripCode
	 */
	public String getTripCode() {
		return tripCode;
	}

	/**
	 * @param tripCode
	 *            the tripCode to set
	 */
	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}

	/**
	 * @return the signedInDriverName
	 */
	public String getSignedInDriverName() {
		return signedInDriverName;
	}

	/**
	 * @param signedInDriverName
	 *            the signedInDriverName to set
	 */
	public void setSignedInDriverName(String signedInDriverName) {
		this.signedInDriverName = signedInDriverName;
	}

	/**
	 * @return the dispatchedDriverName
	 */
	public String getDispatchedDriverName() {
		return dispatchedDriverName;
	}

	/**
	 * @param dispatchedDriverName
	 *            the dispatchedDriverName to set
	 */
	public void setDispatchedDriverName(String dispatchedDriverName) {
		this.dispatchedDriverName = dispatchedDriverName;
	}

	/**
	 * @return the lat
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * @param lat
	 *            the lat to set
	 */
	public void setLat(double lat) {
		this.lat = lat;
	}

	/**
	 * @return the lon
	 */
	public double getLon() {
		return lon;
	}

	/**
	 * @param lon
	 *            the lon to set
	 */
	public void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * @return the speed
	 */
	public double getSpeed() {
		return speed;
	}

	/**
	 * @param speed
	 *            the speed to set
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * @return the course
	 */
	public double getCourse() {
		return course;
	}

	/**
	 * @param course
	 *            the course to set
	 */
	public void setCourse(double course) {
		this.course = course;
	}

	/**
	 * @return the companyLocationId
	 */
	public long getCompanyLocationId() {
		return companyLocationId;
	}

	/**
	 * @param companyLocationId
	 *            the companyLocationId to set
	 */
	public void setCompanyLocationId(long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	/**
	 * @return the assetId
	 */
	public int getAssetId() {
		return assetId;
	}

	/**
	 * @param assetId
	 *            the assetId to set
	 */
	public void setAssetId(int assetId) {
		// This changes the result of hashCode and equals. Take the asset out of any hashed
		// collection before calling it.
		this.assetId = assetId;
	}

	/**
	 * @return the locTimestampSeconds
	 */
	public int getLocTimestampSeconds() {
		return locTimestampSeconds;
	}

	/**
	 * @param locTimestampSeconds
	 *            the locTimestampSeconds to set
	 */
	public void setLocTimestampSeconds(int locTimestampSeconds) {
		this.locTimestampSeconds = locTimestampSeconds;
	}

	/**
	 * @return the lastCommSeconds
	 */
	public int getLastCommSeconds() {
		return lastCommSeconds;
	}

	/**
	 * @param lastCommSeconds
	 *            the lastCommSeconds to set
	 */
	public void setLastCommSeconds(int lastCommSeconds) {
		this.lastCommSeconds = lastCommSeconds;
	}

	/**
	 * @return the motionStateSeconds
	 */
	public int getMotionStateSeconds() {
		return motionStateSeconds;
	}

	/**
	 * @param motionStateSeconds
	 *            the motionStateSeconds to set
	 */
	public void setMotionStateSeconds(int motionStateSeconds) {
		this.motionStateSeconds = motionStateSeconds;
	}

	/**
	 * @return the idlingSeconds
	 */
	public int getIdlingSeconds() {
		return idlingSeconds;
	}

	/**
	 * @param idlingSeconds
	 *            the idlingSeconds to set
	 */
	public void setIdlingSeconds(int idlingSeconds) {
		this.idlingSeconds = idlingSeconds;
	}

	/**
	 * @return the dailySummaryFeetTraveled
	 */
	public int getDailySummaryFeetTraveled() {
		return dailySummaryFeetTraveled;
	}

	/**
	 * @param dailySummaryFeetTraveled
	 *            the dailySummaryFeetTraveled to set
	 */
	public void setDailySummaryFeetTraveled(int dailySummaryFeetTraveled) {
		this.dailySummaryFeetTraveled = dailySummaryFeetTraveled;
	}

	/**
	 * @return the dailySummaryStops
	 */
	public int getDailySummaryStops() {
		return dailySummaryStops;
	}

	/**
	 * @param dailySummaryStops
	 *            the dailySummaryStops to set
	 */
	public void setDailySummaryStops(int dailySummaryStops) {
		this.dailySummaryStops = dailySummaryStops;
	}

	/**
	 * @return the dailySummaryIdlingSeconds
	 */
	public int getDailySummaryIdlingSeconds() {
		return dailySummaryIdlingSeconds;
	}

	/**
	 * @param dailySummaryIdlingSeconds
	 *            the dailySummaryIdlingSeconds to set
	 */
	public void setDailySummaryIdlingSeconds(int dailySummaryIdlingSeconds) {
		this.dailySummaryIdlingSeconds = dailySummaryIdlingSeconds;
	}

	/**
	 * @return the dailySummaryTravelingSeconds
	 */
	public int getDailySummaryTravelingSeconds() {
		return dailySummaryTravelingSeconds;
	}

	/**
	 * @param dailySummaryTravelingSeconds
	 *            the dailySummaryTravelingSeconds to set
	 */
	public void setDailySummaryTravelingSeconds(int dailySummaryTravelingSeconds) {
		this.dailySummaryTravelingSeconds = dailySummaryTravelingSeconds;
	}

	/**
	 * @return the dailySummaryTotalAlerts
	 */
	public int getDailySummaryTotalAlerts() {
		return dailySummaryTotalAlerts;
	}

	/**
	 * @param dailySummaryTotalAlerts
	 *            the dailySummaryTotalAlerts to set
	 */
	public void setDailySummaryTotalAlerts(int dailySummaryTotalAlerts) {
		this.dailySummaryTotalAlerts = dailySummaryTotalAlerts;
	}

	/**
	 * @return the dailySummaryOpenAlerts
	 */
	public int getDailySummaryOpenAlerts() {
		return dailySummaryOpenAlerts;
	}

	/**
	 * @param dailySummaryOpenAlerts
	 *            the dailySummaryOpenAlerts to set
	 */
	public void setDailySummaryOpenAlerts(int dailySummaryOpenAlerts) {
		this.dailySummaryOpenAlerts = dailySummaryOpenAlerts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the order the Parcel constructor reads them. flags is not consulted, so
	 * the same layout is written every time.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(companyLocationId);
		dest.writeInt(assetId);
		dest.writeString(assetName);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(geoArea);
		dest.writeString(networkId);
		dest.writeInt(locTimestampSeconds);
		dest.writeString(locTimestampFormatted);
		dest.writeInt(lastCommSeconds);
		dest.writeString(lastCommFormatted);
		dest.writeInt(motionState);
		dest.writeInt(motionStateSeconds);
		dest.writeInt(idlingSeconds);
		dest.writeString(routeName);
		dest.writeString(runName);
		dest.writeString(tripCode);
		dest.writeString(signedInDriverName);
		dest.writeString(dispatchedDriverName);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeDouble(speed);
		dest.writeDouble(course);
		dest.writeInt(dailySummaryFeetTraveled);
		dest.writeInt(dailySummaryStops);
		dest.writeInt(dailySummaryIdlingSeconds);
		dest.writeInt(dailySummaryTravelingSeconds);
		dest.writeInt(dailySummaryTotalAlerts);
		dest.writeInt(dailySummaryOpenAlerts);
	}

	/**
	 * Android finds this public static field by the name CREATOR when it rebuilds assets from a
	 * Parcel. The name must stay as it is.
	 */
	public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
		public Asset createFromParcel(Parcel in) {
			return new Asset(in);
		}

		// The returned array holds only nulls for the caller to fill.
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};
}
