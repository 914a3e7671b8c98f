/*
 * Abstract map-display wrapper pairing an Asset with its DisplayableAsset, a position and a
 * text-bounds Rect. populateFrom sets the two domain objects and derives the EarthPoint from the
 * asset's coordinates. The Parcel constructor and writeToParcel move all four objects through a
 * Parcel in one shared order.
 */
package dorlaren.mobile.tds.backend.shared;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;

public abstract class MapDisplayVehicle implements Parcelable {
	private Asset asset;
	private DisplayableAsset displayableAsset;

	public Asset getAsset() {
		return asset;
	}
	
	public void setAsset(Asset asset) {
		this.asset = asset;
	}
	
	public DisplayableAsset getDisplayableAsset() {
		return displayableAsset;
	}

	public void setDisplayableAsset(DisplayableAsset displayableAsset) {
		this.displayableAsset = displayableAsset;
	}
	
	public MapDisplayVehicle() {
		
	}
	
	/**
	 * Reads in writeToParcel's order: asset, displayableAsset, earthPoint, textBounds. Each
	 * readParcelable uses the class loader of the expected type so the nested object can be
	 * rebuilt.
	 */
	public MapDisplayVehicle(Parcel inParcel) {
		asset = inParcel.readParcelable(Asset.class.getClassLoader());
		displayableAsset = inParcel.readParcelable(DisplayableAsset.class.getClassLoader());
		earthPoint = inParcel.readParcelable(EarthPoint.class.getClassLoader());
		textBounds = inParcel.readParcelable(Rect.class.getClassLoader());
	}
	
	/**
	 * inAsset must be non-null because its latitude and longitude are read. textBounds is left
	 * unchanged.
	 */
	public void populateFrom(Asset inAsset, DisplayableAsset inDisplayableAsset) {
		asset = inAsset;
		displayableAsset = inDisplayableAsset;
		earthPoint = new EarthPoint(inAsset.getLat(), inAsset.getLon());
	}

	private EarthPoint earthPoint;

	public EarthPoint getEarthPoint() {
		return earthPoint;
	}

	public void setEarthPoint(EarthPoint earthPoint) {
		this.earthPoint = earthPoint;
	}
	
	/**
	 * Starts as an empty Rect so getTextBounds has an instance to fill before any setter call.
	 */
	private Rect textBounds = new Rect();

	public Rect getTextBounds() {
		return textBounds;
	}
	public void setTextBounds(Rect textBounds) {
		this.textBounds = textBounds;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(asset, flags);
		dest.writeParcelable(displayableAsset, flags);
		dest.writeParcelable(earthPoint, flags);
		dest.writeParcelable(textBounds, flags);
	}


}
