/*
 * Describes a map area: identifiers, name and description, fill colour and opacity, type,
 * category, a hide flag, a speed string, and an ordered list of GeoAreaPoint vertices. It is
 * passed through Android Parcels. The Parcel constructor reads values in the same order and with
 * the same primitive types that writeToParcel writes them, and the hide flag travels as the string
 * "Y" or "N". The point list is written with writeList and read back with GeoAreaPoint's class
 * loader.
 */
package dorlaren.mobile.tds.backend.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GeoArea implements Parcelable
{

    private Long companyLocationId;
    private Integer geoAreaId;
    private String name;
    private String description;
    private String fillColor;
    private Double fillOpacity;
    private String areaType;
    private Long categoryId;
    private boolean hide;
    private String speed;
    /**
     * Starts as an empty list, so an area built with the default constructor returns a non-null
     * list from getPoints until setPoints replaces it.
     */
    private List<GeoAreaPoint> points = new ArrayList<GeoAreaPoint>();

    public static final Parcelable.Creator<GeoArea> CREATOR = new Parcelable.Creator<GeoArea>() {
	public GeoArea createFromParcel(Parcel in) {
	    return new GeoArea(in);
	}

	public GeoArea[] newArray(int size) {
	    return new GeoArea[size];
	}
    };
    
    public GeoArea(){
    }


    /**
     * Primitive reads fill boxed fields. The order here must match writeToParcel exactly, since
     * nothing in the Parcel marks where one value ends.
     */
    public GeoArea(Parcel in){
	this.companyLocationId = in.readLong();
	this.geoAreaId = in.readInt();
	this.name = in.readString();
	this.description = in.readString();
	this.fillColor = in.readString();
	this.fillOpacity = in.readDouble();
	this.areaType = in.readString();
	this.categoryId = in.readLong();
	// Only "Y" reads as hidden; any other string reads as not hidden. A null string here would
	// throw.
	this.hide = in.readString().equals("Y");
	this.speed = in.readString();
	// A fresh list is filled by readList, which needs GeoAreaPoint's class loader to rebuild each
	// point.
	this.points = new ArrayList<GeoAreaPoint>();
	in.readList(points, GeoAreaPoint.class.getClassLoader());
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
	// companyLocationId, geoAreaId, fillOpacity and categoryId are unboxed on write, so all four
	// must be set first or a NullPointerException is thrown.
	out.writeLong(this.companyLocationId);
	out.writeInt(this.geoAreaId);
	out.writeString(this.name);
	out.writeString(this.description);
	out.writeString(this.fillColor);
	out.writeDouble(this.fillOpacity);
	out.writeString(this.areaType);
	out.writeLong(this.categoryId);
	out.writeString(hide ? "Y" : "N");
	out.writeString(this.speed);
	// Each point is written through its own writeToParcel.
	out.writeList(this.points);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getFillColor() {
	return fillColor;
    }

    public void setFillColor(String fillColor) {
	this.fillColor = fillColor;
    }

    public Double getFillOpacity() {
	return fillOpacity;
    }

    public void setFillOpacity(Double fillOpacity) {
	this.fillOpacity = fillOpacity;
    }

    public String getAreaType() {
	return areaType;
    }

    public void setAreaType(String areaType) {
	this.areaType = areaType;
    }

    public Long getCategoryId() {
	return categoryId;
    }

    public void setCategoryId(Long categoryId) {
	this.categoryId = categoryId;
    }

    public boolean isHide() {
	return hide;
    }

    public void setHide(boolean hide) {
	this.hide = hide;
    }

    public String getSpeed() {
	return speed;
    }

    public void setSpeed(String speed) {
	this.speed = speed;
    }

    public Long getCompanyLocationId() {
	return companyLocationId;
    }

    public void setCompanyLocationId(Long companyLocationId) {
	this.companyLocationId = companyLocationId;
    }

    public Integer getGeoAreaId() {
	return geoAreaId;
    }

    public void setGeoAreaId(Integer geoAreaId) {
	this.geoAreaId = geoAreaId;
    }

    public List<GeoAreaPoint> getPoints() {
	return points;
    }

    public void setPoints(List<GeoAreaPoint> points) {
	this.points = points;
    }

}
