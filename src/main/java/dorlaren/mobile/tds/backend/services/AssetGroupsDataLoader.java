/*
 * Fetches the asset groups of a company location and hands them to a RemoteDataSyncService.
 * loadAssetGroupsFromServer() clears the error, requests the list and converts each JSON element
 * with AssetGroup.createFromJSONObject. run() then calls assetGroupLoadCompleted or
 * assetGroupLoadFailed, depending on whether an error was recorded.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.AssetGroup;

public class AssetGroupsDataLoader extends ExceptionHandlingRemoteDataService {
    private final String encryptedUserId;
    private final Long companyLocationId;
    private final RemoteDataSyncService remoteDataSyncService;

    public AssetGroupsDataLoader(Context context, String encryptedUserId, Long companyLocationId, RemoteDataSyncService remoteDataSyncService) {
        super(context);

        this.encryptedUserId = encryptedUserId;
        this.companyLocationId = companyLocationId;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    /**
     * Returns null when offline, when the request throws, or when the response object is null;
     * only the last case leaves the error unset, so run() reports success with a null list.
     */
    protected List<AssetGroup> loadAssetGroupsFromServer() {
        List<AssetGroup> assetGroups = null;

        setError(null);

        if(networkIsConnected()) {
            long trackerRequestTime = System.currentTimeMillis();

            try {
                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse("https://api.fleetportal.example/tds-ws-webapp/gwt/assetGroupsList").buildUpon();
                uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());

                // The response object is cast straight to JSONArray; any other type throws
                // ClassCastException, which the catch below records as the error.
                JSONArray responseJSON = (JSONArray)internalGWTGetExecute(uriBuilder.build().toString(), encryptedUserId, true, true).getResponseObject();

                if(responseJSON != null) {
                    try {
                        // On a parse failure partway through the array, the partly filled list is
                        // still returned, but the error is set, so run() reports failure and never
                        // passes it on.
                        assetGroups = new ArrayList<AssetGroup>(responseJSON.length());

                        for (int i = 0; i < responseJSON.length(); i++) {
                            assetGroups.add(AssetGroup.createFromJSONObject(responseJSON.getJSONObject(i)));
                        }
                    }
                    catch(JSONException e) {
                        throw new FatalException(e);
                    }
                }
            }
            catch(Exception e) {
                setError(e);
            }

            // Timing is logged after every connected attempt, including failed ones, unlike
            // AlertDataLoader, which logs only on success.
            long trackerResponseTime = System.currentTimeMillis();
            long timeTaken = trackerResponseTime - trackerRequestTime;
            trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "assetGroupData", companyLocationId.toString(), timeTaken);
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return assetGroups;
    }

    @Override
    public void run() {
        setError(null);
        List<AssetGroup> assetGroups = this.loadAssetGroupsFromServer();

        if(getError() == null) {
            remoteDataSyncService.assetGroupLoadCompleted(companyLocationId, assetGroups);
        }
        else {
            remoteDataSyncService.assetGroupLoadFailed(getError());
        }
    }
}
