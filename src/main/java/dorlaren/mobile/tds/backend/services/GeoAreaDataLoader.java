/*
 * Downloads the geo areas of one company location as a JSON array, building a GeoArea for each
 * entry with its points in server order, and hands the list or the error to the
 * RemoteDataSyncService. run clears the inherited error slot before loading, because
 * loadGeoAreasFromServer does not clear it itself. The callback is then chosen only by whether
 * that slot is empty. Every geo area is stamped with this loader's companyLocationId, not with one
 * read from the JSON.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.domain.GeoAreaPoint;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;

/**
 * A data loader that loads the geo areas of a company location from the server and hands them
 * to the remoteDataSyncService.
 * 
 */
public class GeoAreaDataLoader extends ExceptionHandlingRemoteDataService {
	private final String encryptedUserId;
	private final Long companyLocationId;
    private final RemoteDataSyncService remoteDataSyncService;
	
	
	public GeoAreaDataLoader(Context ctx, String encryptedUserId,
            Long companyLocationId, RemoteDataSyncService remoteDataSyncService) {
		super(ctx);
		

		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
        this.remoteDataSyncService = remoteDataSyncService;
	}

	/**
	 * Callers other than run must clear the error first. Returns null if offline or if the
	 * response is null. After a parse failure it may return a partly built list, which run never
	 * forwards because the error is set.
	 */
	protected List<GeoArea> loadGeoAreasFromServer() {
        List<GeoArea> geoAreaList = null;

		if (networkIsConnected()) {
			
			long startTime = System.currentTimeMillis();
			
			try {
				
				maybeSetCookieManager();

                String url = "https://services.fleet-portal.example/tds-map/geoarealistJSON.do";
                Uri.Builder builder = Uri.parse(url).buildUpon();

                // The location id is sent under both spellings of the parameter name.
                builder.appendQueryParameter("companyLocationId", companyLocationId.toString());
                builder.appendQueryParameter("companyLocationID", companyLocationId.toString());
                // The current time in milliseconds makes each request URL distinct.
                builder.appendQueryParameter("counter", Long.toString((new Date()).getTime()));
                url = builder.build().toString();

                String json = internalExecute(url, encryptedUserId);

                if (json != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        geoAreaList = new ArrayList<GeoArea>(jsonArray.length());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = jsonArray.getJSONObject(i);
                            GeoArea geoArea = new GeoArea();
                            // The area is added before its fields are set. A missing field throws,
                            // and the error path in run then discards the list.
                            geoAreaList.add(geoArea);

                            geoArea.setName(j.getString("name"));
                            geoArea.setDescription(j.getString("description"));
                            // objectid becomes the geo area id that each point below is linked to.
                            geoArea.setGeoAreaId(j.getInt("objectid"));
                            geoArea.setFillColor(j.getString("fillColor"));
                            geoArea.setFillOpacity(j.getDouble("opacityPercentage"));
                            geoArea.setAreaType(j.getString("areaType"));
                            geoArea.setCategoryId(j.getLong("categoryId"));
                            geoArea.setHide(j.getBoolean("hide"));
                            geoArea.setSpeed(j.getString("speed"));
                            geoArea.setCompanyLocationId(companyLocationId);

                            JSONArray points = j.getJSONArray("points");

                            for (int k = 0; k < points.length(); k++) {
                                JSONObject jPoint = points.getJSONObject(k);
                                // The fourth argument is k+1, so three points get 1, 2 and 3 in
                                // array order.
                                GeoAreaPoint point = new GeoAreaPoint(jPoint.getDouble("lat"), jPoint.getDouble("lon"), geoArea.getGeoAreaId(), k+1);
                                geoArea.getPoints().add(point);
                            }
                        }
                    } catch (JSONException e) {
                        throw new FatalException(e);
                    }
                }
				
			} catch (Exception e) {
				setError(e);
				
			}

			// Timing is recorded whether or not the load failed.
			long endTime = System.currentTimeMillis();
			
			trackerTiming(this.remoteDataSyncService, "backgroundDataRefresh", "geoAreaData", companyLocationId.toString(), (endTime-startTime));
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}

		return geoAreaList;
	}
	
	@Override
	public void run() {
		setError(null);
		List<GeoArea> geoAreaList = loadGeoAreasFromServer();

		if (getError() == null) {
			remoteDataSyncService.geoAreaDataRefreshed(companyLocationId, geoAreaList);
		} else {
			remoteDataSyncService.geoAreaDataRefreshFailed(getError());
		}
	};
}
