/*
 * Pairs an Asset with its DisplayableAsset so both travel together through one Parcel. createFrom
 * fills the two fields directly. writeToParcel writes asset and then displayableAsset with
 * writeParcelable, and the Parcel constructor reads them back in that order.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.DisplayableAsset;

public class AssetMonitoringVehicleDisplay implements Parcelable{

	private Asset asset;
	private DisplayableAsset displayableAsset;
	
	public AssetMonitoringVehicleDisplay(Parcel src){

    	// Each read passes the class loader of its own type, so Android can find the class that
    	// was named when the object was written.
    	asset = src.readParcelable(Asset.class.getClassLoader());
    	displayableAsset = src.readParcelable(DisplayableAsset.class.getClassLoader());

    }
	
	public AssetMonitoringVehicleDisplay(){
		
	}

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
	
	/**
	 * Stores the references it is given rather than copies, so later changes to either object show
	 * through this wrapper.
	 */
	public static AssetMonitoringVehicleDisplay createFrom(Asset asset, DisplayableAsset displayableAsset) {
		AssetMonitoringVehicleDisplay monitoringDisplay = new AssetMonitoringVehicleDisplay();
		monitoringDisplay.asset = asset;
		monitoringDisplay.displayableAsset = displayableAsset;
		
		return monitoringDisplay;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AssetMonitoringVehicleDisplay> CREATOR = new Parcelable.Creator<AssetMonitoringVehicleDisplay>() {
        public AssetMonitoringVehicleDisplay createFromParcel(Parcel in) {
            return new AssetMonitoringVehicleDisplay(in);
        }

        public AssetMonitoringVehicleDisplay[] newArray(int size) {
            return new AssetMonitoringVehicleDisplay[size];
        }
    };
    
    public void writeToParcel(Parcel dest, int flags) {

    	
    	// writeParcelable writes the class name before the object's contents; a null field is
    	// written as a null marker and comes back from readParcelable as null.
    	dest.writeParcelable(asset, flags);
    	dest.writeParcelable(displayableAsset, flags);

    }
	
}
