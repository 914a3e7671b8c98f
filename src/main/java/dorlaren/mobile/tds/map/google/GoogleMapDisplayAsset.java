/*
 * A map vehicle that also holds the two Google Maps markers drawn for it, one for its icon and one
 * for its text label. createFrom builds an instance from domain objects through populateFrom. The
 * Parcel constructor and CREATOR rebuild one through the superclass, so the marker fields stay
 * null after unparcelling and must be set again.
 */
package dorlaren.mobile.tds.map.google;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;

public class GoogleMapDisplayAsset extends MapDisplayVehicle
{


    private Marker marker;
    private Marker textMarker;

    public GoogleMapDisplayAsset() {
        super();
    }

    /**
     * Fills the new vehicle from both the asset and its displayable form before returning it.
     */
    public static GoogleMapDisplayAsset createFrom(Asset asset, DisplayableAsset displayableAsset){
        GoogleMapDisplayAsset mapDisplayVehicle=new GoogleMapDisplayAsset();
        mapDisplayVehicle.populateFrom(asset, displayableAsset);
        return mapDisplayVehicle;
    }

    public Marker getMarker()
    {
        return marker;
    }

    public void setMarker(Marker marker)
    {
        this.marker = marker;
    }


    public Marker getTextMarker()
    {
        return textMarker;
    }

    public void setTextMarker(Marker marker)
    {
        this.textMarker = marker;
    }

    /**
     * Only the superclass reads the parcel; no markers are restored.
     */
    public GoogleMapDisplayAsset(Parcel in){
        super(in);
    }

    public static final Parcelable.Creator<GoogleMapDisplayAsset> CREATOR
            = new Parcelable.Creator<GoogleMapDisplayAsset>() {
        public GoogleMapDisplayAsset createFromParcel(Parcel in) {
            return new GoogleMapDisplayAsset(in);
        }

        public GoogleMapDisplayAsset[] newArray(int size) {
            return new GoogleMapDisplayAsset[size];
        }
    };
}
