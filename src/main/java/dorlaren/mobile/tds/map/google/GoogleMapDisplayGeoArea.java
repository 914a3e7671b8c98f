/*
 * Wraps a GeoArea for Google Maps. It turns the area's points into a LatLng array, holds the
 * Polygon drawn for it, and gives the centre of its bounding box. Only geoArea is written to a
 * parcel; the reading constructor rebuilds the coordinates from it, so the Polygon is not carried
 * across and must be set again.
 */
package dorlaren.mobile.tds.map.google;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.domain.GeoAreaPoint;
import dorlaren.mobile.tds.backend.shared.MapDisplayGeoArea;

public class GoogleMapDisplayGeoArea extends MapDisplayGeoArea implements Parcelable {
    private Polygon polygon;
    private LatLng[] latLngs;

    public GoogleMapDisplayGeoArea(){
        super();
    }

    /**
     * Sets textBounds to an empty Rect, then reads geoArea and derives latLngs from it, mirroring
     * what writeToParcel stores.
     */
    public GoogleMapDisplayGeoArea(Parcel dest) {
        textBounds=new Rect();
        geoArea = dest.readParcelable(GeoArea.class.getClassLoader());
        populateLatLngFromGeoArea();
    }

    public static GoogleMapDisplayGeoArea createFrom(GeoArea geoArea){
        GoogleMapDisplayGeoArea geoAreaPolygon=new GoogleMapDisplayGeoArea();
        geoAreaPolygon.geoArea = geoArea;
        geoAreaPolygon.populateLatLngFromGeoArea();
        return geoAreaPolygon;
    }

    private void populateLatLngFromGeoArea(){
        // The array has one entry per point, kept in point order; an area with no points gives an
        // empty array.
        latLngs = new LatLng[this.geoArea.getPoints().size()];
        int i=0;
        for (GeoAreaPoint geoAreaPoint:geoArea.getPoints()){
            latLngs[i]=new LatLng(geoAreaPoint.getLat(),geoAreaPoint.getLon());
            i++;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(geoArea, flags);
    }

    public static final Parcelable.Creator<GoogleMapDisplayGeoArea> CREATOR
            = new Parcelable.Creator<GoogleMapDisplayGeoArea>() {
        public GoogleMapDisplayGeoArea createFromParcel(Parcel in) {
            return new GoogleMapDisplayGeoArea(in);
        }

        public GoogleMapDisplayGeoArea[] newArray(int size) {
            return new GoogleMapDisplayGeoArea[size];
        }
    };

    public LatLng[] getLatLngs() {
        return latLngs;
    }

    public void setLatLngs(LatLng[] latLngs) {
        this.latLngs = latLngs;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public LatLng getCentroid() {
        return getPolygonCenterPoint(latLngs);
    }

    /**
     * Returns the centre of the bounding box, not the area-weighted centroid; e.g. points (0,0),
     * (0,2), (4,0) span lat 0..4 and lon 0..2, giving (2,1). LatLngBounds.Builder.build throws
     * IllegalStateException if no point was included.
     */
    private LatLng getPolygonCenterPoint(LatLng[] polygon){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < polygon.length; i++) {
            builder.include(polygon[i]);
        }
        LatLngBounds bounds = builder.build();
        return bounds.getCenter();
    }
}
