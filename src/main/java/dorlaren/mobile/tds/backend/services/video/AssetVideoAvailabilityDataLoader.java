/*
 * Fetches per-asset video availability for one company location, an optional asset and a date
 * range, and hands the outcome to a RemoteDataSyncService. run() clears the inherited error, calls
 * loadDataFromServer(), and picks the success or failure callback by whether an error was
 * recorded. loadDataFromServer() builds the query, sends it with the encrypted user id, maps the
 * JSON array into the assetVideoAvailability field and reports the elapsed time. It records every
 * failure with setError instead of throwing it.
 */
package dorlaren.mobile.tds.backend.services.video;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.remote.ServerConnectionException;
import dorlaren.mobile.tds.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailability;

public class AssetVideoAvailabilityDataLoader extends ExceptionHandlingRemoteDataService {
	
	protected String encryptedUserId;
	protected Long companyLocationId;
	protected Long assetId;
	protected Date startDate;
	protected Date endDate;
	/**
	 * Stays null until a parse succeeds; an empty response body leaves whatever it already held.
	 */
	protected AssetVideoAvailability[] assetVideoAvailability = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public AssetVideoAvailabilityDataLoader(Context context, String encryptedUserId, Long companyLocationId, Long assetId, Date startDate, Date endDate, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;		
		this.companyLocationId = companyLocationId;
		this.assetId = assetId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.remoteDataSyncService = remoteDataSyncService;		
	}
	
	public void run() {
    	// Must be cleared first because the callback choice reads it, so a second run would
    	// otherwise report a stale failure.
    	setError(null);
        loadDataFromServer();
        if (getError() == null) {
            remoteDataSyncService.assetVideoAvailabilityLoaded(assetVideoAvailability);
        } else {
            remoteDataSyncService.assetVideoAvailabilityLoadFailed(getError());
        }    		
    }

	protected AssetVideoAvailability[] loadDataFromServer() {
		if (networkIsConnected()) {	
			long start = System.currentTimeMillis();
			try {
				
	    		maybeSetCookieManager();
	    				    		
				String url = "https://services.video-portal.example/tds-map/ws/videoAssetListWithVideoStats";
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
	
				uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
				// A null or -1 asset id leaves the parameter out, so the request covers the whole
				// location.
				if (assetId != null && assetId != -1)
					uriBuilder.appendQueryParameter("assetId", assetId.toString());
				// This formats month/day/year with slashes in the device time zone. A new instance
				// is made per call because SimpleDateFormat is not thread-safe.
				SimpleDateFormat monthDayYearFmt = new SimpleDateFormat("MM/dd/yyyy");
				// Uri.Builder percent-encodes the value, so the slashes are sent as %2F.
				uriBuilder.appendQueryParameter("startDate", monthDayYearFmt.format(startDate));
				uriBuilder.appendQueryParameter("endDate", monthDayYearFmt.format(endDate));
																				
				String content = internalExecute(uriBuilder.toString(), encryptedUserId);
				if (content != null && !content.equals("")){
					ObjectMapper jsonMapper = new ObjectMapper();
					try {
						assetVideoAvailability = jsonMapper.readValue(content, AssetVideoAvailability[].class);
					} catch (JsonMappingException e) {
						throw new ServerConnectionException(e);
					} catch (JsonParseException e) {
						throw new ServerConnectionException(e);
					} catch (IOException e) {
						throw new ServerConnectionException(e);
					}
				}
			} catch (Exception e) {		
				setError(e);
			}
			// Elapsed time is reported on success and on failure, but not when there is no
			// network.
			long end = System.currentTimeMillis();
			long elapsed = end - start;
			trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "assetVideoAvailablility", companyLocationId.toString(), elapsed);	
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
    	return assetVideoAvailability;
	}

}
