/*
 * Downloads the list of video assets for one company location and reports it to a
 * RemoteDataSyncService. run() clears the error, calls loadVideoAssetsFromServer(), and chooses
 * the loaded or failed callback from whether an error was set. The load parses the JSON array into
 * the videoAssets field, which run() passes on.
 */
package dorlaren.mobile.tds.backend.services.video;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.remote.ServerConnectionException;
import dorlaren.mobile.tds.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.VideoAsset;

public class VideoAssetDataLoader extends ExceptionHandlingRemoteDataService {

	protected String encryptedUserId;
	protected Long companyLocationId;
	/**
	 * Null until a body parses; an empty response leaves the previous value in place.
	 */
	protected VideoAsset[] videoAssets = null;
	protected RemoteDataSyncService remoteDataSyncService;
	

	public VideoAssetDataLoader(Context context, String encryptedUserId, Long companyLocationId, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.remoteDataSyncService = remoteDataSyncService;
	}
	
	public void run() {
    	setError(null);
        loadVideoAssetsFromServer();
        if (getError() == null) {
            remoteDataSyncService.videoAssetsLoaded(videoAssets);
        } else {
            remoteDataSyncService.videoAssetsLoadFailed(getError());
        }    		
    }

	protected VideoAsset[] loadVideoAssetsFromServer() {
		if (networkIsConnected()) {
			long start = System.currentTimeMillis();
			try {
				
	    		maybeSetCookieManager();
	    		
				String url = "https://services.video-portal.example/vidmgr/ws/videoAssetList";
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
	
				// A null companyLocationId throws here; the catch below stores it as the error.
				uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
																				
				String content = internalExecute(uriBuilder.toString(), encryptedUserId);
				if (content != null && !content.equals("")){
					ObjectMapper jsonMapper = new ObjectMapper();
					try {
						videoAssets = jsonMapper.readValue(content, VideoAsset[].class);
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
			// The request is timed whether it succeeded or failed, but skipped entirely without
			// network.
			long end = System.currentTimeMillis();
			long elapsed = end - start;
			trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "videoAssetList", this.companyLocationId.toString(), elapsed);
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
    	return videoAssets;
	}

}
