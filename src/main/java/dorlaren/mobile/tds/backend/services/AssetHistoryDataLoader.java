/*
 * Fetches the position history of one asset over a period given by a start date string and a
 * duration, and reports it to a RemoteDataSyncService. loadAssetHistoryFromServer() clears the
 * error, requests the data and parses the body with new JSONArray and
 * AssetHistory.createFromJSONObject. It returns null when offline or when the body is null. run()
 * then calls assetHistoryLoadCompleted with the list, or assetHistoryLoadFailed with the error.
 * showAll and restart never reach the server; they are only passed through to those callbacks.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.AssetHistory;

public class AssetHistoryDataLoader extends ExceptionHandlingRemoteDataService {
    private final String encryptedUserId;
    private final Long assetId;
    private final String startDate;
    private final int duration;
    private final boolean showAll;
    private final boolean restart;
    private final RemoteDataSyncService remoteDataSyncService;

    public AssetHistoryDataLoader(Context context, String encryptedUserId, Long assetId, String startDate, int duration, boolean showAll, boolean restart, RemoteDataSyncService remoteDataSyncService) {
        super(context);

        this.encryptedUserId = encryptedUserId;
        this.assetId = assetId;
        this.startDate = startDate;
        this.duration = duration;
        this.showAll = showAll;
        this.restart = restart;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    protected List<AssetHistory> loadAssetHistoryFromServer() {
        List<AssetHistory> assetHistory = null;

        setError(null);

        if(networkIsConnected()) {
            long trackerRequestTime = System.currentTimeMillis();

            try {
                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse("https://api.fleetportal.example/tds-map/historydata.do").buildUpon();
                uriBuilder.appendQueryParameter("assetId", assetId.toString());
                // startDate is sent exactly as given; no format check happens here.
                uriBuilder.appendQueryParameter("startDate", startDate);
                uriBuilder.appendQueryParameter("duration", Integer.toString(duration));
                // The current time in milliseconds gives every request a distinct URL.
                uriBuilder.appendQueryParameter("counter", Long.toString(new Date().getTime()));

                // Unlike the group loader, this reads the body as a String and parses it here.
                String responseStr = internalExecute(uriBuilder.build().toString(), encryptedUserId);

                if(responseStr != null) {
                    try {
                        JSONArray responseJSON = new JSONArray(responseStr);
                        assetHistory = new ArrayList<AssetHistory>(responseJSON.length());

                        for (int i = 0; i < responseJSON.length(); i++) {
                            assetHistory.add(AssetHistory.createFromJSONObject(responseJSON.getJSONObject(i)));
                        }
                    }
                    catch(JSONException e) {
                        // A parse failure partway through leaves a partial list to be returned,
                        // but with the error set, run() takes the failure path and never delivers
                        // it.
                        throw new FatalException(e);
                    }
                }
            }
            catch(Exception e) {
                setError(e);
            }

            long trackerResponseTime = System.currentTimeMillis();
            long timeTaken = trackerResponseTime - trackerRequestTime;
            // Logged after every connected attempt, success or not, with null where the other
            // loaders pass the company location ID.
            trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "assetHistoryData", null, timeTaken);
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return assetHistory;
    }

    @Override
    public void run() {
        setError(null);
        List<AssetHistory> assetHistory = this.loadAssetHistoryFromServer();

        if(getError() == null) {
            remoteDataSyncService.assetHistoryLoadCompleted(assetHistory, showAll, restart);
        }
        else {
            // The failure callback receives the asset, the period and both flags, so the receiver
            // has the full request alongside the error.
            remoteDataSyncService.assetHistoryLoadFailed(getError(), assetId, startDate, duration, showAll, restart);
        }
    }
}
