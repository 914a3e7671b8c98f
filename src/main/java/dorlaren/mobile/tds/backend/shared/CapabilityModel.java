/*
 * Holds one capability key with a yes/no flag, built either from server JSON or from a Parcel
 * passed between Android components. The string constants are the capability keys, and
 * getPertinentCapabilities returns all seven of them. createFromJSONObject turns JSON errors into
 * FatalException. The Parcel pair carries the flag as the string "Y" or "N".
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;

public class CapabilityModel implements Parcelable {
    public static final String TEXT_MESSAGING = "_TextMessaging";
    public static final String ALERT_LOG = "_AlertLog";
    public static final String VIDEO_VIEWER = "_VideoViewer";
    public static final String ALERT_MONITOR = "_TdsMonitors";
    public static final String ASSET_MONITORING = "_AssetMonitoring";
    public static final String ASSET_HISTORY = "_AssetHistoryReport";
    public static final String ENGINE_STATS_REPORT = "_EngineStatsReport";


    public String capability;
    public Boolean hasCapability;


    public static final Creator<CapabilityModel> CREATOR = new Creator<CapabilityModel>() {
        @Override
        public CapabilityModel createFromParcel(Parcel in) {
            return new CapabilityModel(in);
        }

        @Override
        public CapabilityModel[] newArray(int size) {
            return new CapabilityModel[size];
        }
    };

    public CapabilityModel(Parcel source){
        this.capability = source.readString();
        // The flag comes back true only for "Y"; any other string, including "N", gives false.
        this.hasCapability = source.readString().equals("Y");
    }

    public CapabilityModel(){
    }

    public void setCapability(String capability) { this.capability = capability; }
    public String getCapability() { return this.capability; }
    public void setHasCapability(Boolean hasCapability) { this.hasCapability = hasCapability;}
    public Boolean getHasCapability() { return hasCapability; }

    /**
     * Both keys are required. A missing "capability" or "hasCapability" key, or a value that
     * org.json cannot read as the needed type, raises JSONException, which is rethrown wrapped in
     * FatalException.
     */
    public static CapabilityModel createFromJSONObject(JSONObject jo) throws FatalException {
        CapabilityModel capabilityModel = new CapabilityModel();
        try {
            capabilityModel.setCapability(jo.getString("capability"));
            capabilityModel.setHasCapability(jo.getBoolean("hasCapability"));
        }  catch (JSONException e) {
            throw new FatalException(e);
        }

        return capabilityModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(capability);
        // hasCapability is a boxed Boolean that is unboxed here, so it must be set before
        // parcelling. The "Y"/"N" form matches what the Parcel constructor compares against.
        if(hasCapability)
        parcel.writeString("Y");
        else{
            parcel.writeString("N");
        }

    }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect later calls.
     */
    public static String[] getPertinentCapabilities() {
        return new String[]{TEXT_MESSAGING, ALERT_LOG, VIDEO_VIEWER, ALERT_MONITOR,ASSET_MONITORING,ASSET_HISTORY,ENGINE_STATS_REPORT};
    }

}
