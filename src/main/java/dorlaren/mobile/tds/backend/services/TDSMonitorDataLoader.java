/*
 * Loads the alert monitor summary for a company location, optionally narrowed to an asset group,
 * and reports it to the RemoteDataSyncService as groups sorted by priority. run brackets the load
 * between backgroundRefreshInProgress and backgroundRefreshCompleted. It then calls
 * tdsMonitorsDataRefreshed with the location and the group list, or tdsMonitorsDataRefreshFailed
 * with the error. loadTDSMonitorsFromServer parses the JSON array into flat TDSMonitorSummary rows
 * in tmsList. In the same pass it builds TDSMonitorGroup objects in tmgList, each holding
 * TDSMonitor entries.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.TDSMonitor;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;
import dorlaren.mobile.tds.backend.shared.TDSMonitorSummary;

public class TDSMonitorDataLoader extends ExceptionHandlingRemoteDataService {

	protected String encryptedUserId;
	protected Long companyLocationId;
	protected Long assetGroupId;
	protected RemoteDataSyncService remoteDataSyncService;
	/**
	 * Not assigned when the response body is null, so a first run that gets no body reports
	 * success with a null list.
	 */
	protected List<TDSMonitorGroup> tmgList = null;
	protected List<TDSMonitorSummary> tmsList = null;
	
	public TDSMonitorDataLoader(Context context, String encryptedUserId,
			Long companyLocationId, Long assetGroupId,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.assetGroupId = assetGroupId;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {

		remoteDataSyncService.backgroundRefreshInProgress();

		setError(null);

		loadTDSMonitorsFromServer();

		remoteDataSyncService.backgroundRefreshCompleted();

		if (getError() == null) {
			remoteDataSyncService.tdsMonitorsDataRefreshed(this.companyLocationId, tmgList);
		} else {
			remoteDataSyncService.tdsMonitorsDataRefreshFailed(getError());
		}
		
	}
	
	protected void loadTDSMonitorsFromServer() {

		if (networkIsConnected()) {

			long start = System.currentTimeMillis();

			try {

				maybeSetCookieManager();

				String url = "https://services.fleetdata.example/tds-map/alertmonitorsummary.do";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID", companyLocationId.toString());
				// Both null and -1 mean no group filter, so the parameter is omitted.
				if (this.assetGroupId != null && this.assetGroupId != -1)
					builder.appendQueryParameter("assetGroupId", this.assetGroupId.toString());
				String data = internalExecute(builder.build().toString(),
					this.encryptedUserId);

				if (data != null) {
					try {
						JSONArray tmsJSONArray = new JSONArray(data);
						tmsList = new ArrayList<TDSMonitorSummary>(tmsJSONArray.length());
						tmgList = new ArrayList<TDSMonitorGroup>(10);

						String previousGroupName=null;
						TDSMonitorGroup currentTMG=null;
						TDSMonitorSummary tms;
						TDSMonitor tm;
						
						for (int i=0 ; i< tmsJSONArray.length(); i++) {
							JSONObject jsonObject = tmsJSONArray.getJSONObject(i);

							tms = new TDSMonitorSummary();
							tmsList.add(tms);
							tms.setCompanyLocationId(this.companyLocationId);
							tms.setGroupName(jsonObject.getString("groupName"));
							tms.setNextCheck(jsonObject.getString("nextCheck"));
							tms.setAssetName(jsonObject.getString("assetName"));
							tms.setPriority(jsonObject.getString("priority"));
							tms.setDriverName(jsonObject.getString("driverName"));

							String sEventDate = jsonObject.getString("eventDate");
							// A JSON null reads back from getString as the text "null", so rows
							// with no date never get setEventDate called.
							if ( !sEventDate.equals( "null"))
								tms.setEventDate(sEventDate);

							tms.setMessage(jsonObject.getString("message"));
							tms.setAlertObjectid(jsonObject.getLong("alertObjectid"));

							// Create TDSMonitorGroup objects from the TDSMonitorSummary objects, and add all TDSMonitors within a group to the group.
							if (!tms.getGroupName().equals(previousGroupName)) {
								// A new group starts only when the name differs from the previous
								// row's, so rows must arrive grouped by name: names A, A, B, A
								// give three groups, two of them named A.
								previousGroupName = tms.getGroupName();
								currentTMG = new TDSMonitorGroup(); tmgList.add(currentTMG);
								currentTMG.setName( tms.getGroupName() );
								currentTMG.setNextCheck( tms.getNextCheck());
								// The group takes its priority and nextCheck from its first row
								// only. Integer.decode reads "010" as 8 and "0x1F" as 31, and a
								// non-numeric priority throws NumberFormatException, which is
								// caught below as the error.
								currentTMG.setPriority( Integer.decode( tms.getPriority()) );
							}
							tm = new TDSMonitor();
							tm.setAssetName(tms.getAssetName());
							tm.setPriority(tms.getPriority());
							tm.setDriverName(tms.getDriverName());
							tm.setEventDate( tms.getEventDate());
							tm.setMessage(tms.getMessage());
							tm.setAlertObjectId(tms.getAlertObjectid());

							// currentTMG is non-null here because the first row's name never
							// equals the initial null previousGroupName.
							currentTMG.getAssetMonitors().add( tm );

						}

						// Sort the groups, highest priority first.
						Collections.sort(tmgList, new Comparator<TDSMonitorGroup>() {
							@Override
							public int compare(TDSMonitorGroup o1, TDSMonitorGroup o2) {
								// The arguments are reversed to sort in descending order, so
								// priorities 1, 3, 2 come out 3, 2, 1; Collections.sort is stable,
								// so equal priorities keep the server's order.
								return o2.getPriority().compareTo( o1.getPriority());
							}
						});
						trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "tdsMonitorData", companyLocationId.toString(), System.currentTimeMillis() - start);
					} catch (JSONException e) {
						throw new FatalException(e);
					}
				}
			} catch (Exception ex) {
				setError(ex);
			}

		} else {
			setError(new NetworkNotConnectedException(
					"No network connection available."));
		}
	}	
	
}
