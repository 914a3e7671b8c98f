/*
 * Polls the current positions of a company location's assets, optionally narrowed to one asset
 * group, and pushes the parsed list to a RemoteDataSyncService. run() brackets the work with
 * backgroundRefreshInProgress and backgroundRefreshCompleted, builds the request and turns each
 * JSON element into an Asset. It then calls assetsUpdated with the kept assets, the IDs of
 * nameless assets and the newest last-communication time seen. That time is kept in
 * maxCommMilliseconds and sent back as cutOffDate on later requests, so the server can flag assets
 * unchanged since then.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.AssetFilters;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;

public class AssetDataRefreshLoader extends ExceptionHandlingRemoteDataService {
    private final String encryptedUserId;
    private final Long companyLocationId;
    private final Long assetGroupId;
    private final AssetFilters assetFilters;
    /**
     * Not final: run() raises it to the newest lastCommMilliseconds in the response, so a second
     * run of the same instance sends the later cutoff. Zero means no cutoff and a full load.
     */
    private Long maxCommMilliseconds;
    private final RemoteDataSyncService remoteDataSyncService;

    public AssetDataRefreshLoader(Context context, String encryptedUserId, Long companyLocationId, Long assetGroupId, AssetFilters assetFilters, Long maxCommMilliseconds, RemoteDataSyncService remoteDataSyncService) {
        super(context);

        this.encryptedUserId = encryptedUserId;
        this.companyLocationId = companyLocationId;
        this.assetGroupId = assetGroupId;
        this.assetFilters = assetFilters;
        this.maxCommMilliseconds = maxCommMilliseconds;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    @Override
    public void run() {
        setError(null);

        // When offline, the error is only recorded; no sync-service callback fires, not even the
        // in-progress/completed pair below.
        if(!networkIsConnected()) {
            setError(new NetworkNotConnectedException("No network connection available."));
            return;
        }

        try {
            // Paired with backgroundRefreshCompleted in the finally block, which runs on success,
            // on a null response and after any exception caught below.
            remoteDataSyncService.backgroundRefreshInProgress();

            boolean isInitialDataLoad = (maxCommMilliseconds == 0) ? true : false;

            List<Integer> invalidAssetIds = new ArrayList<Integer>();

            long trackerRequestTime = System.currentTimeMillis();

            try {
                String response;

                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse("https://api.fleetportal.example/tds-map/mobilecurrentcoordinates.do").buildUpon();

                // A null or -1 group ID sends no assetGroupID parameter at all.
                if(assetGroupId != null && assetGroupId != -1) {
                    uriBuilder.appendQueryParameter("assetGroupID", assetGroupId.toString());
                }

                uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());

                // Full loads omit cutOffDate; with maxCommMilliseconds at 5000 the request carries
                // cutOffDate=5000.
                if(!isInitialDataLoad) {
                    uriBuilder.appendQueryParameter("cutOffDate", maxCommMilliseconds.toString());
                }

                response = internalExecute(uriBuilder.build().toString(), encryptedUserId);

                // A null response ends the refresh quietly: no error is set and assetsUpdated is
                // not called, though the finally block still reports completion.
                if(response == null) {
                    return;
                }

                try {
                    JSONArray responseArray = new JSONArray(response);
                    List<Asset> assets = new ArrayList<Asset>(responseArray.length());

                    // assetId and unchanged are required for every element, and
                    // lastCommMilliseconds for changed ones; a missing or mistyped value throws
                    // JSONException, which fails the whole refresh instead of skipping the entry.
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject obj = responseArray.getJSONObject(i);
                        Asset asset = new Asset();

                        asset.setAssetId(obj.getInt("assetId"));

                        // unchanged assets are not added to the list of assets
                        if (!obj.getBoolean("unchanged")) {
                            long thisAssetLastComm = obj.getLong("lastCommMilliseconds");

                            // High-water mark: with a cutoff of 5000 and changed assets at 7000
                            // and 6000, the value ends at 7000 and is passed to assetsUpdated.
                            if (thisAssetLastComm > maxCommMilliseconds) {
                                maxCommMilliseconds = thisAssetLastComm;
                            }

                            // A nameless asset goes to invalidAssetIds instead of the list, though
                            // its remaining fields are still filled in.
                            asset.setAssetName(obj.isNull("assetName") ? null : obj.getString("assetName"));
                            if(asset.getAssetName() != null) {
                                // Added before its other fields are set; the list holds this same
                                // object, so the setters below still reach the listed entry.
                                assets.add(asset);
                            }
                            else {
                                invalidAssetIds.add(asset.getAssetId());
                            }

                            asset.setCompanyLocationId(companyLocationId);

                            // The timestamp key gates the whole position group: when present,
                            // locTimestampSeconds, lat, lon, speed and course must be present too,
                            // or the getter throws and the refresh fails.
                            if (!obj.isNull("locTimestampFormatted")) {
                                asset.setLocTimestampFormatted(obj.getString("locTimestampFormatted"));
                                asset.setLocTimestampSeconds(obj.getInt("locTimestampSeconds"));
                                asset.setLat(obj.getDouble("lat"));
                                asset.setLon(obj.getDouble("lon"));
                                asset.setSpeed(obj.getDouble("speed"));
                                asset.setCourse(obj.getDouble("course"));
                            }

                            // Each optional field is read only when its key is present and
                            // non-null; otherwise that setter is not called.
                            if (!obj.isNull("lastCommFormatted")) {
                                asset.setLastCommFormatted(obj.getString("lastCommFormatted"));
                                asset.setLastCommSeconds(obj.getInt("lastCommSeconds"));
                            }

                            // motionStateSeconds is read whenever motionState is present, so the
                            // two must arrive together.
                            if (!obj.isNull("motionState")) {
                                asset.setMotionState(obj.getInt("motionState"));
                                asset.setMotionStateSeconds(obj.getInt("motionStateSeconds"));
                            }

                            if (!obj.isNull("idlingSeconds")) {
                                asset.setIdlingSeconds(obj.getInt("idlingSeconds"));
                            }

                            if (!obj.isNull("networkId")) {
                                asset.setNetworkId(obj.getString("networkId"));
                            }

                            if (!obj.isNull("geoarea")) {
                                asset.setGeoArea(obj.getString("geoarea"));
                            }

                            if (!obj.isNull("routeName")) {
                                asset.setRouteName(obj.getString("routeName"));
                            }

                            if (!obj.isNull("runName")) {
                                asset.setRunName(obj.getString("runName"));
                            }

                            if (!obj.isNull("tripCode")) {
                                asset.setTripCode(obj.getString("tripCode"));
                            }

                            if (!obj.isNull("signedInDriverName")) {
                                asset.setSignedInDriverName(obj
                                        .getString("signedInDriverName"));
                            }

                            if (!obj.isNull("dispatchedDriverName")) {
                                asset.setDispatchedDriverName(obj
                                        .getString("dispatchedDriverName"));
                            }

                            if (!obj.isNull("address")) {
                                asset.setAddress(obj.getString("address"));
                            }

                            if (!obj.isNull("city")) {
                                asset.setCity(obj.getString("city"));
                            }

                            if (!obj.isNull("state")) {
                                asset.setState(obj.getString("state"));
                            }

                            if (!obj.isNull("dailySummaryFeetTraveled")) {
                                asset.setDailySummaryFeetTraveled(obj.getInt("dailySummaryFeetTraveled"));
                            }

                            if (!obj.isNull("dailySummaryStops")) {
                                asset.setDailySummaryStops(obj.getInt("dailySummaryStops"));
                            }

                            if (!obj.isNull("dailySummaryIdlingSeconds")) {
                                asset.setDailySummaryIdlingSeconds(obj.getInt("dailySummaryIdlingSeconds"));
                            }

                            if (!obj.isNull("dailySummaryTravelingSeconds")) {
                                asset.setDailySummaryTravelingSeconds(obj.getInt("dailySummaryTravelingSeconds"));
                            }

                            if (!obj.isNull("dailySummaryTotalAlerts")) {
                                asset.setDailySummaryTotalAlerts(obj.getInt("dailySummaryTotalAlerts"));
                            }

                            if (!obj.isNull("dailySummaryOpenAlerts")) {
                                asset.setDailySummaryOpenAlerts(obj.getInt("dailySummaryOpenAlerts"));
                            }
                        }

                        // The filter sees the fully populated asset, and one that fails is taken
                        // back out of the list. Unchanged entries were never added and reach this
                        // check with only their ID set.
                        if(!assetFilters.assetPassesFilters(asset)) {
                            assets.remove(asset);
                        }
                    }

                    // Only assets that changed, have a name and pass the filters are sent;
                    // invalidAssetIds holds nameless ones regardless of the filters.
                    remoteDataSyncService.assetsUpdated(companyLocationId, assets, invalidAssetIds, maxCommMilliseconds);

                    long trackerResponseTime = System.currentTimeMillis();
                    long timeTaken = trackerResponseTime - trackerRequestTime;
                    trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "assetData", companyLocationId.toString(), timeTaken);
                }
                catch(JSONException e) {
                    // Parse errors become a FatalException that the enclosing catch stores through
                    // setError; assetsUpdated is skipped, so no partial list is delivered.
                    throw new FatalException(e);
                }
            }
            catch(Exception e) {
                setError(e);
            }
        }
        finally {
            remoteDataSyncService.backgroundRefreshCompleted();
        }
    }
}
