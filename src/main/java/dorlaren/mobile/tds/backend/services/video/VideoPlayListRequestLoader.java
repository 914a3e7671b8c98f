/*
 * Sends a request to a caller-supplied URL and reports success or failure to a
 * RemoteDataSyncService. run() clears the error, performs the request and picks the callback from
 * whether an error was recorded.
 */
package dorlaren.mobile.tds.backend.services.video;

import android.content.Context;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.mobile.tds.backend.services.RemoteDataSyncService;
import dorlaren.mobile.tds.backend.shared.VideoViewingResponseModel;

public class VideoPlayListRequestLoader extends ExceptionHandlingRemoteDataService {
	
	/**
	 * Used exactly as given, with no query parameters added.
	 */
	private String url;
	protected VideoViewingResponseModel videoViewingResponseModel = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public VideoPlayListRequestLoader(Context context, String url, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.url = url;		
		this.remoteDataSyncService = remoteDataSyncService;
	}
	
	public void run() {
    	setError(null);
        requestVideoPlaylistFromServer(); // the response is not parsed, so the model stays null
        if (getError() == null) {
            remoteDataSyncService.videoViewingResponseReceived(videoViewingResponseModel);
        } else {
            remoteDataSyncService.videoViewingRequestFailed(getError());
        }    		
    }

	protected VideoViewingResponseModel requestVideoPlaylistFromServer() {		
		if (networkIsConnected()) {			
			try {				
	    		maybeSetCookieManager();
	    		// No user id is passed, and no timing is reported for this request.
	    		internalExecute(url, null);				
			} catch (Exception e) {								
				setError(e);
			}
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}
    	return videoViewingResponseModel;
	}

}
