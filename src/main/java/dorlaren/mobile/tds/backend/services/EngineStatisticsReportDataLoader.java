/*
 * Requests an engine statistics report for a company location and date range, optionally narrowed
 * to one asset or asset group. Each returned JSON object becomes a ten-column string row plus an
 * optional row style. run clears the shared error slot, calls the loader, then sends either the
 * ReportData or the stored error to the RemoteDataSyncService. The loader catches every exception
 * from the request and parsing, so callers learn of failure only through getError.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.SimpleReportRowStyle;
import dorlaren.mobile.tds.backend.domain.ReportData;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;

public class EngineStatisticsReportDataLoader extends
		ExceptionHandlingRemoteDataService {
	private final RemoteDataSyncService remoteDataSyncService;

	private final String encryptedUserId;
	private final Long companyLocationId;
	private final Long assetId;
	private final Long assetGroupId;
	private final String startDate;
	private final String endDate;

	/**
	 * Both flags are sent to the server as "true" or "false" query parameters.
	 */
	private final boolean dailyTotals;
	private final boolean hourlyTotals;

	public EngineStatisticsReportDataLoader(Context ctx,
			String encryptedUserId, Long companyLocationId, Long assetId,
			Long assetGroupId, String startDateString, String endDateString,
			boolean dailyTotals, boolean hourlyTotals,
			RemoteDataSyncService remoteDataSyncService) {
		super(ctx);

		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.assetId = assetId;
		this.assetGroupId = assetGroupId;
		this.startDate = startDateString;
		this.endDate = endDateString;
		this.dailyTotals = dailyTotals;
		this.hourlyTotals = hourlyTotals;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	public void run() {
		setError(null);
		ReportData reportData = loadEngineStatisticsReportDataFromServer();

		if (getError() == null) {
			remoteDataSyncService.engineStatisticsReportDataLoadCompleted(reportData);
		} else {
			remoteDataSyncService.engineStatisticsReportDataLoadFailed(getError());
		}
	}

	/**
	 * Returns null when the network is down, when any step fails, or when the response object is
	 * null. In that last case no error is set, so run reports success with a null report.
	 */
	private ReportData loadEngineStatisticsReportDataFromServer() {
		ReportData reportData = null;

		setError(null);

		if (networkIsConnected()) {
			long startTime = System.currentTimeMillis();

			try {
				maybeSetCookieManager();

				String url = "https://services.fleet-portal.example/tds-ws-webapp/gwt-portal/engineStatsReport";
				Uri.Builder builder = Uri.parse(url).buildUpon();

				builder.appendQueryParameter("companyLocationID",
						companyLocationId.toString());
				builder.appendQueryParameter("startDate", startDate);
				builder.appendQueryParameter("endDate", endDate);

				// Zero means no single asset. An assetId of 42 adds assetId=42&assetCount=1, while
				// 0 omits assetId and sends assetCount=0.
				if (assetId != 0) {
					builder.appendQueryParameter("assetId", assetId.toString());
					builder.appendQueryParameter("assetCount", "1");
				} else {
					builder.appendQueryParameter("assetCount", "0");
				}

				// A group id of 0 leaves the assetGroupId parameter out entirely.
				if (assetGroupId != 0) {
					builder.appendQueryParameter("assetGroupId",
							assetGroupId.toString());
				}

				builder.appendQueryParameter("dailyTotals",
						Boolean.toString(dailyTotals));
				builder.appendQueryParameter("hourlyTotals",
						Boolean.toString(hourlyTotals));

				url = builder.build().toString();

				GWTServerResponse response = internalGWTGetExecute(url,
						encryptedUserId, true, true);

				JSONArray jsonArray = (JSONArray) response.getResponseObject();

				if (jsonArray != null) {
					try {
						// Ten columns per row, one for each formatted field read below. The row
						// count equals the array length, so an empty array yields a report with no
						// rows.
						String[][] rows = new String[jsonArray.length()][10];
                        // ReportData is constructed before the rows are filled, and its styles
                        // array is then indexed with the same row number i.
                        reportData = new ReportData(rows, response.getMessage());

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);

							rows[i][0] = object.getString("summaryValue");
							rows[i][1] = object.getString("distanceTraveledFormatted");
							rows[i][2] = object.getString("fuelUsedFormatted");
							rows[i][3] = object.getString("engineHoursFormatted");
							rows[i][4] = object.getString("engineIdleHoursFormatted");
							rows[i][5] = object.getString("idleFuelUsedFormatted");
							rows[i][6] = object.getString("mpgFormatted");
							rows[i][7] = object.getString("mpgWoIdleFormatted");
							rows[i][8] = object.getString("lifetimeDistanceTraveledFormatted");
							rows[i][9] = object.getString("lifetimeEngineHoursFormatted");

							// getString throws JSONException if summaryLevelStyle or any column
							// field is missing, which aborts the whole report rather than skipping
							// the row.
							switch(object.getString("summaryLevelStyle")) {
								// Values "1" to "4" each get a fixed background, black text and a
								// font style. Case "1" is the only bold one; the others are
								// italic.
								case "1":
									SimpleReportRowStyle totalStyle = new SimpleReportRowStyle();
									totalStyle.setBackgroundColor("#CCECAB");
									totalStyle.setTextColor("#000000");
									totalStyle.setTextFontStyle("bold");
									totalStyle.setTextFontFamily("Arial, Verdana, sans-serif");
									reportData.getmStyles()[i] = totalStyle;
									break;
								case "2":
									SimpleReportRowStyle stopStyle = new SimpleReportRowStyle();
									stopStyle.setBackgroundColor("#CCE2F8");
									stopStyle.setTextColor("#000000");
									stopStyle.setTextFontStyle("italic");
									stopStyle.setTextFontFamily("Arial, Verdana, sans-serif");
									reportData.getmStyles()[i] = stopStyle;
									break;
								case "3":
									SimpleReportRowStyle warningStyle = new SimpleReportRowStyle();
									warningStyle.setBackgroundColor("#fff89f");
									warningStyle.setTextColor("#000000");
									warningStyle.setTextFontStyle("italic");
									warningStyle.setTextFontFamily("Arial, Verdana, sans-serif");
									reportData.getmStyles()[i] = warningStyle;
                                    break;
								case "4":
									SimpleReportRowStyle normalStyle = new SimpleReportRowStyle();
									normalStyle.setBackgroundColor("#E9E6E3");
									normalStyle.setTextColor("#000000");
									normalStyle.setTextFontStyle("italic");
									normalStyle.setTextFontFamily("Arial, Verdana, sans-serif");
									reportData.getmStyles()[i] = normalStyle;
									break;
								// Any other style value leaves the row without a style.
								default:
									reportData.getmStyles()[i] = null;
									break;
							}
						}

					} catch (JSONException e) {
						throw new FatalException(e);
					}
				}

			} catch (Exception e) {
				setError(e);
			}

			// Timing is recorded after the try, so it covers failed loads as well, labelled with
			// the company location id.
			long endTime = System.currentTimeMillis();

			trackerTiming(remoteDataSyncService, "backgroundDataRefresh",
					"engineStatisticsReport", companyLocationId.toString(),
					(endTime - startTime));
		} else {
			setError(new NetworkNotConnectedException(
					"No network connection available."));
		}

		return reportData;
	}
}
