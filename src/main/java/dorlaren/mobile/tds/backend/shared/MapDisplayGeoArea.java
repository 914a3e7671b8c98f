/*
 * Abstract map-display wrapper around a GeoArea. Each read-only getter forwards to the protected
 * geoArea, which a subclass must assign before any getter is called. A mutable Rect holds text
 * bounds alongside it, and concrete subclasses supply the Parcelable methods.
 */
package dorlaren.mobile.tds.backend.shared;

import android.graphics.Rect;
import android.os.Parcelable;

import dorlaren.mobile.tds.backend.domain.GeoArea;

public abstract class MapDisplayGeoArea implements Parcelable {
	protected GeoArea geoArea;
	public String getName() {
		return geoArea.getName();
	}
	public String getDescription() {
		return geoArea.getDescription();
	}
	public Integer getGeoAreaId() {
		return geoArea.getGeoAreaId();
	}
	public String getFillColor() {
		return geoArea.getFillColor();
	}
	public Double getFillOpacity() {
		return geoArea.getFillOpacity();
	}
	public String getAreaType() {
		return geoArea.getAreaType();
	}
	public Long getCategoryId() {
		return geoArea.getCategoryId();
	}
	public boolean isHide() {
		return geoArea.isHide();
	}
	public String getSpeed() {
		return geoArea.getSpeed();
	}

	/**
	 * Starts as an empty Rect so callers can fill it in place; setTextBounds replaces it with the
	 * caller's instance.
	 */
	protected Rect textBounds = new Rect();

	public Rect getTextBounds() {
		return textBounds;
	}
	public void setTextBounds(Rect textBounds) {
		this.textBounds = textBounds;
	}


}
