/*
 * Displays one monitored vehicle's details in a fragment of labeled text views: name, address, geo
 * area, driver, status, report and communication times, and the daily summary figures. newInstance
 * and refreshVehicleData copy values out of an AssetMonitoringVehicleDisplay into string fields
 * through setLocalDataFrom. populateScreenData then pushes those fields into the views bound in
 * onCreateView. The fields, not the vehicle object, are the fragment's state: onSaveInstanceState
 * writes each one under a key of the same name and onCreate reads them back, so a recreated
 * fragment redraws without the vehicle. refreshVehicleData needs onCreateView to have run first.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.AssetMonitoringVehicleDisplay;

public class AssetMonitoringAssetDisplayFragment extends Fragment {
    /**
     * Asset id, kept only for saving and restoring; no view shows it.
     */
    private Integer objectid;
	/**
	 * The empty-string defaults are what the views show if no vehicle data was ever copied in.
	 */
	private String name = "";
    private String address = "";
    private String cityAndState = "";
    private String geoArea = "";
    private String networkId = "";
    private String lastReportFormatted = "";
    private String lastCommFormatted = "";
    private String idleTimeFormatted = "";
    private String stopsFormatted = "";
    private String milesTraveledFormatted = "";
    private String runTimeFormatted = "";
    private String alertsFormatted;
    private String motionState = "";
    private String driverName = "";

    private TextView nameTextView;
    private TextView addressTextView;
    private TextView cityAndStateTextView;
    private TextView geoAreaTextView;
    private TextView motionStateTextView;
    private TextView lastReportedTextView;
    private TextView lastCommTextView;
    private TextView milesTraveledTextView;
    private TextView idleTimeTextView;
    private TextView runTimeTextView;
    private TextView stopsTextView;
    private TextView driverNameTextView;
    private TextView alertsTextView;

    /**
     * Factory for first creation. The data is copied into fields right away, before the fragment
     * is attached, and onCreate leaves it untouched because there is no saved state yet.
     */
    public static AssetMonitoringAssetDisplayFragment newInstance(AssetMonitoringVehicleDisplay vehicleDisplay) {
		AssetMonitoringAssetDisplayFragment fragment = new AssetMonitoringAssetDisplayFragment();
        fragment.setLocalDataFrom(vehicleDisplay);
        return fragment;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only a recreated fragment has a saved bundle. The framework rebuilds the fragment with
        // the no-argument constructor, so these restored values are its only data.
        if (savedInstanceState != null) {
            objectid = savedInstanceState.getInt("objectid");
            name = savedInstanceState.getString("name");
            address = savedInstanceState.getString("address");
            cityAndState = savedInstanceState.getString("cityAndState");
            geoArea = savedInstanceState.getString("geoArea");
            networkId = savedInstanceState.getString("networkId");
            lastReportFormatted = savedInstanceState.getString("lastReportFormatted");
            lastCommFormatted = savedInstanceState.getString("lastCommFormatted");
            idleTimeFormatted = savedInstanceState.getString("idleTimeFormatted");
            stopsFormatted = savedInstanceState.getString("stopsFormatted");
            milesTraveledFormatted = savedInstanceState.getString("milesTraveledFormatted");
            runTimeFormatted = savedInstanceState.getString("runTimeFormatted");
            alertsFormatted = savedInstanceState.getString("alertsFormatted");
            motionState = savedInstanceState.getString("motionState");
            driverName = savedInstanceState.getString("driverName");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.asset_monitoring_data, container, false);

        nameTextView = (TextView) view.findViewById(R.id.name);
        addressTextView = (TextView) view.findViewById(R.id.address);
        cityAndStateTextView = (TextView) view.findViewById(R.id.cityAndState);
        geoAreaTextView = (TextView) view.findViewById(R.id.geoArea);
        driverNameTextView = (TextView) view.findViewById(R.id.driverName);
        motionStateTextView = (TextView) view.findViewById(R.id.status);
        lastReportedTextView = (TextView) view.findViewById(R.id.lastReport);
        lastCommTextView = (TextView) view.findViewById(R.id.lastComm);
        milesTraveledTextView = (TextView) view.findViewById(R.id.miles);
        idleTimeTextView = (TextView) view.findViewById(R.id.idleTime);
        runTimeTextView = (TextView) view.findViewById(R.id.runTime);
        stopsTextView = (TextView) view.findViewById(R.id.stops);
        alertsTextView = (TextView) view.findViewById(R.id.alerts);

        // Fills the views at once from the fields, which by now hold either newInstance data or
        // restored state.
        populateScreenData();

        return view;
	}


    /**
     * Reads from two objects: the ids come from getAsset() and every displayed value comes from
     * getDisplayableAsset(). The formatted getters' strings are used exactly as returned.
     */
    private void setLocalDataFrom(AssetMonitoringVehicleDisplay vehicleDisplay) {
        objectid = vehicleDisplay.getAsset().getAssetId();
        name = vehicleDisplay.getDisplayableAsset().getName();
        address = vehicleDisplay.getDisplayableAsset().getAddress1();
        cityAndState = vehicleDisplay.getDisplayableAsset().getAddress2();
        geoArea = vehicleDisplay.getDisplayableAsset().getGeoAreaName();
        networkId = vehicleDisplay.getAsset().getNetworkId();
        lastReportFormatted = vehicleDisplay.getDisplayableAsset().getLastReportSecondsFormatted();
        lastCommFormatted = vehicleDisplay.getDisplayableAsset().getLastCommSecondsFormatted();
        idleTimeFormatted = vehicleDisplay.getDisplayableAsset().getDailySummaryIdlingSecondsFormatted();
        stopsFormatted = vehicleDisplay.getDisplayableAsset().getDailySummaryStops();
        milesTraveledFormatted = vehicleDisplay.getDisplayableAsset().getDailySummaryDistanceTraveled();
        runTimeFormatted = vehicleDisplay.getDisplayableAsset().getDailySummaryTravelingSecondsFormatted();
        alertsFormatted = vehicleDisplay.getDisplayableAsset().getDailySummaryAlertCountFormatted();
        motionState = vehicleDisplay.getDisplayableAsset().getCompleteStatusWithTime();

        // Driver label rules: a dispatched driver is shown, with the signed-in driver appended
        // only when that one is non-empty and different. With no dispatched driver, the signed-in
        // driver is shown alone. With neither, driverName keeps its previous value.
        if(vehicleDisplay.getDisplayableAsset().getDispatchedDriver() != null
                && !vehicleDisplay.getDisplayableAsset().getDispatchedDriver().equals(""))
        {
            driverName = vehicleDisplay.getDisplayableAsset().getDispatchedDriver();
            if(vehicleDisplay.getDisplayableAsset().getSignedInDriver() != null
                    && !vehicleDisplay.getDisplayableAsset().getSignedInDriver().equals("")
                    && !vehicleDisplay.getDisplayableAsset().getSignedInDriver().equals(vehicleDisplay.getDisplayableAsset().getDispatchedDriver()))
            {
                // Example: dispatched X and signed in Y gives "X (Y signed in)". Dispatched X and
                // signed in X gives just "X".
                driverName += " (" + vehicleDisplay.getDisplayableAsset().getSignedInDriver() + " signed in)";
            }
        }
        else if(vehicleDisplay.getDisplayableAsset().getSignedInDriver() != null
                && !vehicleDisplay.getDisplayableAsset().getSignedInDriver().equals(""))
        {
            driverName = vehicleDisplay.getDisplayableAsset().getSignedInDriver();
        }

    }

    /**
     * Re-copies the vehicle's values and redraws. The views must already exist, since
     * populateScreenData writes to the TextView fields set in onCreateView.
     */
    public void refreshVehicleData(AssetMonitoringVehicleDisplay vehicleDisplay) {
        setLocalDataFrom(vehicleDisplay);
        populateScreenData();
    }

    /**
     * Writes each displayed field to its view; networkId and objectid have no view here.
     */
    private void populateScreenData() {
        nameTextView.setText(name);
        addressTextView.setText(address);
        cityAndStateTextView.setText(cityAndState);
        geoAreaTextView.setText(geoArea);
        driverNameTextView.setText(driverName);
        motionStateTextView.setText(motionState);
        lastReportedTextView.setText(lastReportFormatted);
        lastCommTextView.setText(lastCommFormatted);
        milesTraveledTextView.setText(milesTraveledFormatted);
        idleTimeTextView.setText(idleTimeFormatted);
        runTimeTextView.setText(runTimeFormatted);
        stopsTextView.setText(stopsFormatted);
        alertsTextView.setText(alertsFormatted);
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        // Keys are the field names and must stay identical to those read in onCreate.
        savedInstanceState.putInt("objectid", objectid);
        savedInstanceState.putString("name", name);
        savedInstanceState.putString("address", address);
        savedInstanceState.putString("cityAndState", cityAndState);
        savedInstanceState.putString("geoArea", geoArea);
        savedInstanceState.putString("networkId", networkId);
        savedInstanceState.putString("lastReportFormatted", lastReportFormatted);
        savedInstanceState.putString("lastCommFormatted", lastCommFormatted);
        savedInstanceState.putString("idleTimeFormatted", idleTimeFormatted);
        savedInstanceState.putString("stopsFormatted", stopsFormatted);
        savedInstanceState.putString("milesTraveledFormatted", milesTraveledFormatted);
        savedInstanceState.putString("runTimeFormatted", runTimeFormatted);
        savedInstanceState.putString("alertsFormatted", alertsFormatted);
        savedInstanceState.putString("motionState", motionState);
        savedInstanceState.putString("driverName", driverName);
	}

}
