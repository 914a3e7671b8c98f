/*
 * Fetches video availability for one company location, an optional asset and a single day, and
 * passes the result or the error to a RemoteDataSyncService. run() resets the error, calls
 * loadDataFromServer(), then picks the loaded or failed callback by whether an error was recorded.
 * The load sends one query with the encrypted user id, parses the JSON array into the
 * assetVideoAvailability field and reports timing. Any exception, including a parse failure
 * wrapped as ServerConnectionException, ends up as the stored error rather than propagating.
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
import dorlaren.mobile.tds.backend.shared.AssetVideoAvailabilityForDate;

public class AssetVideoAvailabilityForDateDataLoader extends ExceptionHandlingRemoteDataService {
	
	protected String encryptedUserId;
	protected Long companyLocationId;
	protected Long assetId;
	protected Date videoDate;
	/**
	 * Null until the first successful parse; a later empty response keeps the earlier array.
	 */
	protected AssetVideoAvailabilityForDate[] assetVideoAvailability = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public AssetVideoAvailabilityForDateDataLoader(Context context, String encryptedUserId, Long companyLocationId, Long assetId, Date videoDate, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;		
		this.companyLocationId = companyLocationId;
		this.assetId = assetId;
		this.videoDate = videoDate;
		this.remoteDataSyncService = remoteDataSyncService;		
	}
	
	public void run() {
    	setError(null);
        loadDataFromServer();
        if (getError() == null) {
            remoteDataSyncService.assetVideoAvailabilityForDateLoaded(assetVideoAvailability);
        } else {
            remoteDataSyncService.assetVideoAvailabilityForDateLoadFailed(getError());
        }    		
    }

	protected AssetVideoAvailabilityForDate[] loadDataFromServer() {
		if (networkIsConnected()) {	
			long start = System.currentTimeMillis();
			try {
				
	    		maybeSetCookieManager();
	    		
				String url = "https://services.video-portal.example/tds-map/ws/videoAssetListForDateWithVideoStats";
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
					
				uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
				// Sending -1 or null as the asset omits the filter, so every asset of the location
				// is included.
				if (assetId != null && assetId != -1)
					uriBuilder.appendQueryParameter("assetId", assetId.toString());
				SimpleDateFormat monthDayYearFmt = new SimpleDateFormat("MM/dd/yyyy");
				// The day is formatted month/day/year in the device time zone; a null videoDate
				// throws here and becomes the stored error.
				uriBuilder.appendQueryParameter("videoDate", monthDayYearFmt.format(videoDate));
																				
				String content = internalExecute(uriBuilder.toString(), encryptedUserId);
				
				// An empty or null body is not an error; run() then reports success with the
				// current field value.
				if (content != null && !content.equals("")) {
					ObjectMapper jsonMapper = new ObjectMapper();
					try {
						assetVideoAvailability = jsonMapper.readValue(content, AssetVideoAvailabilityForDate[].class);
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
			long end = System.currentTimeMillis();
			long elapsed = end - start;
			// Timing is sent even after a failure, labelled by company location.
			trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "assetVideoAvailablilityForDate", companyLocationId.toString(), elapsed);	
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
    	return assetVideoAvailability;
	}

}
