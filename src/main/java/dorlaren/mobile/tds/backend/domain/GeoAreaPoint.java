/*
 * One vertex of a geo area: the owning area id, its position in the outline, and a latitude and
 * longitude. It parcels these four values as int, int, double and double, in that order, for both
 * writing and reading.
 */
package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoAreaPoint implements Parcelable
{

	private Integer geoAreaId;
	private Integer sequence;
	private Double lat;
	private Double lon;

	public static final Parcelable.Creator<GeoAreaPoint> CREATOR = new Parcelable.Creator<GeoAreaPoint>() {
		public GeoAreaPoint createFromParcel(Parcel in) {
			return new GeoAreaPoint(in);
		}

		public GeoAreaPoint[] newArray(int size) {
			return new GeoAreaPoint[size];
		}
	};

	public GeoAreaPoint(Parcel in)
	{
		this.geoAreaId = in.readInt();
		this.sequence = in.readInt();
		this.lat = in.readDouble();
		this.lon = in.readDouble();
	}
	
	/**
	 * The arguments come in the order lat, lon, area id, sequence, which differs from the parcel
	 * order.
	 */
	public GeoAreaPoint(double lat, double lon, Integer geoAreaId, int sequence){		
		this.geoAreaId = geoAreaId;
		this.sequence = sequence;
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// All four boxed fields are unboxed here, so a null set through any setter makes writing
		// throw a NullPointerException.
		out.writeInt(this.geoAreaId);
		out.writeInt(this.sequence);
		out.writeDouble(this.lat);
		out.writeDouble(this.lon);
	}

	public Integer getGeoAreaId()
	{
		return geoAreaId;
	}

	public void setGeoAreaId(Integer geoAreaId)
	{
		this.geoAreaId = geoAreaId;
	}

	public Integer getSequence()
	{
		return sequence;
	}

	public void setSequence(Integer sequence)
	{
		this.sequence = sequence;
	}

	public Double getLat()
	{
		return lat;
	}

	public void setLat(Double lat)
	{
		this.lat = lat;
	}

	public Double getLon()
	{
		return lon;
	}

	public void setLon(Double lon)
	{
		this.lon = lon;
	}

}
