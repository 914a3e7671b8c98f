/*
 * Asks the server for a viewing session for one camera of an asset at a start epoch, and reports
 * the parsed response to a RemoteDataSyncService. run() clears the error, calls
 * requestVideoFromServer(), then chooses the received or failed callback from whether an error was
 * stored. The request goes through internalGWTGetExecute, its JSONObject response is turned back
 * into text, and Jackson maps that text onto VideoViewingResponseModel. Every exception, including
 * a failed cast or parse, is recorded with setError instead of thrown.
 */
package dorlaren.mobile.tds.backend.services.video;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.remote.ServerConnectionException;
import dorlaren.mobile.tds.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.VideoViewingResponseModel;

public class VideoViewingRequestLoader extends ExceptionHandlingRemoteDataService {
	
	protected String encryptedUserId;
	protected Long companyLocationId;
	protected Long assetId;
	protected Long cameraId;
	protected Long startEpoch;
	/**
	 * Null until a response parses, and an empty body keeps the previous value.
	 */
	protected VideoViewingResponseModel videoViewingResponseModel = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public VideoViewingRequestLoader(Context context, String encryptedUserId, Long companyLocationId, Long assetId, Long cameraId, Long startEpoch, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;		
		this.companyLocationId = companyLocationId;
		this.assetId = assetId;
		this.cameraId = cameraId;
		this.startEpoch = startEpoch;
		this.remoteDataSyncService = remoteDataSyncService;		
	}
	
	public void run() {
    	setError(null);
        requestVideoFromServer();
        if (getError() == null) {
            remoteDataSyncService.videoViewingResponseReceived(videoViewingResponseModel);
        } else {
            remoteDataSyncService.videoViewingRequestFailed(getError());
        }    		
    }

	protected VideoViewingResponseModel requestVideoFromServer() {
		if (networkIsConnected()) {		
			long start = System.currentTimeMillis();
			try {
				
	    		maybeSetCookieManager();
				String url = "https://services.video-portal.example/vidmgr/gwt-portal/videoViewingRequest";
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
					
				// Unlike the list loaders, all four parameters are required; a null value throws
				// here and becomes the stored error.
				uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
                uriBuilder.appendQueryParameter("assetId", assetId.toString());	                
                uriBuilder.appendQueryParameter("cameraId", cameraId.toString());
                uriBuilder.appendQueryParameter("startEpoch", startEpoch.toString());                                                                               
                
				// The cast assumes the response object is a JSONObject; anything else throws
				// ClassCastException, which the outer catch records.
				JSONObject respJson = (JSONObject) internalGWTGetExecute(uriBuilder.toString(), encryptedUserId, false, true).getResponseObject();
				String content = respJson.toString();
							
				if (content != null && !content.equals("")){
					JsonFactory factory = new JsonFactory();
					// The parser reads the re-serialized text, so the model is built from the same
					// JSON the server returned.
					JsonParser jp = factory.createJsonParser(content);
					ObjectMapper jsonMapper = new ObjectMapper();
					try {
						videoViewingResponseModel = jsonMapper.readValue(jp, VideoViewingResponseModel.class);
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
			// Elapsed time covers the request and parse and is reported after failures too.
			long end = System.currentTimeMillis();
			long elapsed = end - start;
			trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "videoRequest", companyLocationId.toString(), elapsed);	
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
    	return videoViewingResponseModel;
	}

}
