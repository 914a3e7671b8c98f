/*
 * Shows one map asset's details in an AlertDialog, taking a MapDisplayVehicle and three feature
 * flags from the fragment arguments, or from saved state when there are none. onCreateDialog picks
 * the full or minimal layout by the asset-monitoring flag and binds the views.
 * refreshPopupWindowFields then fills them and removes table rows whose values are empty. The
 * history and message buttons are shown only when their flags are set, and their handlers dismiss
 * the dialog before calling back into the host, which must be a MapActivity. onSaveInstanceState
 * stores the same four keys the arguments use.
 */
package dorlaren.mobile.tds.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;

import dorlaren.mobile.tds.MapActivity;
import dorlaren.mobile.tds.R;
import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;

public class AssetDetailsFragment extends DialogFragment {
	
	/**
	 * Holds the optional driver, route, run and trip code rows; refreshPopupWindowFields removes
	 * rows from this table when their values are empty.
	 */
	private TableLayout table;
	
	public TextView nameTv;
	public TextView statusTv;
	public TextView speedTv;
	public TextView streetLocationTv;
	public TextView lastReportTv;
	
	public TextView driverTitleTv;
	public TextView driverTv;
	public TextView routeTv;
	public TextView runTv;
	public TextView tripCodeTv;
	
	/**
	 * These five views stay null unless hasAssetMonitoring is set, and they are only written under
	 * that same flag.
	 */
	public TextView milesTraveledTv;
	public TextView idlingSecondsTv;
	public TextView stopsTv;
	public TextView alertCountTv;
	public TextView travelingSecondsTv;
	
	public TextView statusTimeTv;
	public TextView nextStopTimeTv;
	
	public TableRow driverRow;
	public TableRow routeRow;
	public TableRow runRow;
	public TableRow tripCodeRow;

	private MapDisplayVehicle mapDisplayVehicle;
	private boolean hasAssetMonitoring;
	private boolean hasAssetHistory;
	private boolean hasTextMessaging;
	/**
	 * Formats speed with exactly one decimal digit, so 12.34 becomes 12.3 and 7 becomes 7.0.
	 */
	protected final DecimalFormat speedDF = new DecimalFormat("0.0");
	
	private AssetDetailsFragmentListener mListener;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface. */
    public interface AssetDetailsFragmentListener {
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            mListener = (AssetDetailsFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AssetDetailsFragmentListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments take precedence over saved state. A recreated fragment keeps its arguments, so
		// the saved-state branch runs only when none were set. If both are null, the vehicle stays
		// null and every flag stays false, which gives the minimal layout, no extra buttons and
		// unfilled fields.
		Bundle args = getArguments();
		
		if (args != null) {
			mapDisplayVehicle = args.getParcelable("mapDisplayVehicle");
			hasAssetMonitoring = args.getBoolean("hasAssetMonitoring");
			hasAssetHistory = args.getBoolean("hasAssetHistory");
			hasTextMessaging = args.getBoolean("hasTextMessaging");
		} else if (savedInstanceState != null) {
			mapDisplayVehicle = savedInstanceState.getParcelable("mapDisplayVehicle");
			hasAssetMonitoring = savedInstanceState.getBoolean("hasAssetMonitoring");
			hasAssetHistory = savedInstanceState.getBoolean("hasAssetHistory");
			hasTextMessaging = savedInstanceState.getBoolean("hasTextMessaging");
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = null;
		
		// The flag chooses the layout, and the same flag later guards every lookup and write of
		// the monitoring fields, so the two must stay in step.
		if (hasAssetMonitoring) view = inflater.inflate(R.layout.popup_window, null);
		else view = inflater.inflate(R.layout.popup_window_min, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		
		// Views are looked up on the inflated view rather than on the dialog, because the dialog
		// has not been created yet at this point.
		nameTv = (TextView)view.findViewById(R.id.name);
		statusTv = (TextView)view.findViewById(R.id.status);
		speedTv = (TextView)view.findViewById(R.id.speed);
		streetLocationTv = (TextView)view.findViewById(R.id.streetLocation);
		lastReportTv = (TextView)view.findViewById(R.id.lastReport);
		
		driverTitleTv = (TextView)view.findViewById(R.id.driverTitle);
		driverTv = (TextView)view.findViewById(R.id.driver);
		driverRow = (TableRow)view.findViewById(R.id.driverRow);

		table = (TableLayout)view.findViewById(R.id.tableLayout);
		routeTv = (TextView)view.findViewById(R.id.route);
		routeRow = (TableRow)view.findViewById(R.id.routeRow);
		
		runTv = (TextView)view.findViewById(R.id.run);
		runRow = (TableRow)view.findViewById(R.id.runRow);

		tripCodeTv = (TextView)view.findViewById(R.id.tripCode);
		tripCodeRow = (TableRow)view.findViewById(R.id.tripCodeRow);
		
		if (hasAssetMonitoring) {
			milesTraveledTv = (TextView)view.findViewById(R.id.milesTraveled);
			idlingSecondsTv = (TextView)view.findViewById(R.id.idlingSeconds);
			travelingSecondsTv = (TextView)view.findViewById(R.id.travelingSeconds);
			stopsTv = (TextView)view.findViewById(R.id.stops);
			alertCountTv = (TextView)view.findViewById(R.id.alertCount);
		}
		
		// Update popup fields with asset info
		refreshPopupWindowFields();
		
		// Setup close button functionality on popup window
		Button cancelBtn = (Button)view.findViewById(R.id.cancel);
		// The listener fields are initialized when the fragment is constructed, so they already
		// exist by the time onCreateDialog runs.
		cancelBtn.setOnClickListener(cancel_button_click_listener);
		
		// Setup History button functionality, if the account has it
		Button historyBtn = (Button)view.findViewById(R.id.history);
		
		// Only visibility and the listener are set here; when the flag is false, the button keeps
		// whatever visibility the layout gives it.
		if (hasAssetHistory) {
			historyBtn.setVisibility(View.VISIBLE);
			
			historyBtn.setOnClickListener(history_button_click_listener);
		}
		
		// Setup Text Messaging button functionality, if the account has it
		Button messageBtn = (Button)view.findViewById(R.id.message);
		
		if (hasTextMessaging) {
			messageBtn.setVisibility(View.VISIBLE);
			
			messageBtn.setOnClickListener(message_button_click_listener);
		}
		
		// Create the AlertDialog object and return it
        return builder.create();
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	    // This runs in onStart because the dialog's window exists only after onCreateDialog has
	    // built the dialog. It stretches the dialog to full width and fits its height to the
	    // content.
	    int dialogWidth = WindowManager.LayoutParams.MATCH_PARENT;
	    int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;

	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			getDialog().dismiss();
		}

	};
	
	private View.OnClickListener history_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismisses first, then asks the host MapActivity to show this asset's history for the
			// last hour; the cast throws ClassCastException if the host is another activity.
			getDialog().dismiss();
			
			((MapActivity)getActivity()).assetHistoryLastHour((long)mapDisplayVehicle.getAsset().getAssetId());
		}

	};

	private View.OnClickListener message_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Follows the same order as history: dismiss, then hand the asset name to
			// MapActivity.messageAsset.
			getDialog().dismiss();

			((MapActivity)getActivity()).messageAsset(mapDisplayVehicle.getAsset().getAssetName());
		}
		
	};

	/**
	 * Returns how many table rows were removed, at most four. It fills nothing and returns 0 when
	 * mapDisplayVehicle is null. For example, an asset with no dispatched or signed-in driver and
	 * no route, but with a run and trip code, loses the driver and route rows and returns 2. The
	 * call in onCreateDialog ignores the count.
	 */
	private int refreshPopupWindowFields() {
		int rowsRemoved = 0;
		
		if (mapDisplayVehicle != null) {
			nameTv.setText(mapDisplayVehicle.getDisplayableAsset().getName());
			statusTv.setText(mapDisplayVehicle.getDisplayableAsset().getCompleteStatusWithTime());
			streetLocationTv.setText(mapDisplayVehicle.getDisplayableAsset().getCompleteOneLineAddress());
			speedTv.setText(speedDF.format(mapDisplayVehicle.getAsset().getSpeed()) + " mph");
			lastReportTv.setText(mapDisplayVehicle.getDisplayableAsset().getLastReportFormatted());
			
			// Null and empty strings both count as missing. A dispatched driver fills the row
			// titled Driver; otherwise a signed-in driver fills it under Signed In Driver; with
			// neither, the whole row is removed.
			if (mapDisplayVehicle.getDisplayableAsset().getDispatchedDriver() == null || mapDisplayVehicle.getDisplayableAsset().getDispatchedDriver().equals("")) {
				// No driver assigned
				if (mapDisplayVehicle.getDisplayableAsset().getSignedInDriver() == null || mapDisplayVehicle.getDisplayableAsset().getSignedInDriver().equals("")) {
					// A driver is not signed in either, so wipe out the driver row in the table
					if (driverRow != null) {
						table.removeView(driverRow);
						
						rowsRemoved++;
					}
				} else {
					driverTitleTv.setText("Signed In Driver:");
					driverTv.setText(mapDisplayVehicle.getDisplayableAsset().getSignedInDriver());
				}
			} else {
				driverTitleTv.setText("Driver:");
				
				String driver = mapDisplayVehicle.getDisplayableAsset().getDispatchedDriver();
				
				// A signed-in driver who differs from the dispatched one is appended, so
				// dispatched A with signed-in B shows "A (B signed in)"; a matching or blank
				// signed-in name shows only A.
				if (mapDisplayVehicle.getDisplayableAsset().getSignedInDriver() != null && !mapDisplayVehicle.getDisplayableAsset().getSignedInDriver().equals("") && !mapDisplayVehicle.getDisplayableAsset().getSignedInDriver().equals(mapDisplayVehicle.getDisplayableAsset().getDispatchedDriver())) driver += " (" + mapDisplayVehicle.getDisplayableAsset().getSignedInDriver() + " signed in)";
				
				driverTv.setText(driver);
			}
			
			// Route, run and trip code follow one rule: a null or empty value removes its row and
			// adds to the count, otherwise the text is shown.
			if (mapDisplayVehicle.getDisplayableAsset().getRouteName() == null || mapDisplayVehicle.getDisplayableAsset().getRouteName().equals("")) {
				// Remove row
				if (routeRow != null) {
					table.removeView(routeRow);
					
					rowsRemoved++;
				}
			} else routeTv.setText(mapDisplayVehicle.getDisplayableAsset().getRouteName());
			
			if (mapDisplayVehicle.getDisplayableAsset().getRunName() == null || mapDisplayVehicle.getDisplayableAsset().getRunName().equals("")) {
				// Remove row
				if (runRow != null) {
					table.removeView(runRow);
					
					rowsRemoved++;
				}
			} else runTv.setText(mapDisplayVehicle.getDisplayableAsset().getRunName());
			
			if (mapDisplayVehicle.getDisplayableAsset().getTripCode() == null || mapDisplayVehicle.getDisplayableAsset().getTripCode().equals("")) {
				// Remove row
				if (tripCodeRow != null) {
					table.removeView(tripCodeRow);
					
					rowsRemoved++;
				}
			} else tripCodeTv.setText(mapDisplayVehicle.getDisplayableAsset().getTripCode());
			
			// These views are written only under the same flag that bound them, since otherwise
			// they are null.
			if (hasAssetMonitoring) {
				milesTraveledTv.setText(mapDisplayVehicle.getDisplayableAsset().getDailySummaryDistanceTraveled());
				idlingSecondsTv.setText(mapDisplayVehicle.getDisplayableAsset().getDailySummaryIdlingSecondsFormatted());
				travelingSecondsTv.setText(mapDisplayVehicle.getDisplayableAsset().getDailySummaryTravelingSecondsFormatted());
				stopsTv.setText(mapDisplayVehicle.getDisplayableAsset().getDailySummaryStops());
				alertCountTv.setText(mapDisplayVehicle.getDisplayableAsset().getDailySummaryAlertCountFormatted());
			}
		}
		
		return rowsRemoved;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the same keys onCreateDialog reads, so its saved-state branch can rebuild the
		// dialog when no arguments were set.
		savedInstanceState.putParcelable("mapDisplayVehicle", mapDisplayVehicle);
		savedInstanceState.putBoolean("hasAssetMonitoring", hasAssetMonitoring);
		savedInstanceState.putBoolean("hasAssetHistory", hasAssetHistory);
		savedInstanceState.putBoolean("hasTextMessaging", hasTextMessaging);
	}
}
