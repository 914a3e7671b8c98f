/*
 * Fetches the message thread history for one asset at a company location and reports the parsed
 * MessageHistoryItem list, or the failure, to the RemoteDataSyncService. run signals the start and
 * end of the background refresh around the load. It clears the inherited error slot first and
 * chooses the callback from that slot afterwards. The list itself is kept in the messageHistory
 * field between the load and the callback.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.MessageHistoryItem;

/**
 * A data loader that asynchronously loads the message history data from the server.
 * 
 */
public class MessageHistoryDataLoader extends ExceptionHandlingRemoteDataService {
	
	protected Long companyLocationId;
	protected Long assetId;
	protected String encryptedUserId;
	/**
	 * Replaced by a new empty list at the start of each connected load, so a null server response
	 * is delivered as an empty list with no error.
	 */
	protected List<MessageHistoryItem> messageHistory = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public MessageHistoryDataLoader(Context ctx, String encryptedUserId, Long companyLocationId, Long assetId, RemoteDataSyncService remoteDataSyncService) {
		super(ctx);
		
		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.assetId = assetId;
		this.remoteDataSyncService = remoteDataSyncService;		
	}

	public void run() {
		this.remoteDataSyncService.backgroundRefreshInProgress();
				
		setError(null);
 
		this.loadMessageHistoryFromServer();
		
		// Completion is signalled before either result callback runs.
		this.remoteDataSyncService.backgroundRefreshCompleted();
		
		if (getError() == null) {
			this.remoteDataSyncService.messageHistoryDataLoaded(this.messageHistory);
		} else {
			this.remoteDataSyncService.messageHistoryDataLoadFailed(getError());
		}
	}

	protected void loadMessageHistoryFromServer() {
		if (networkIsConnected()) {
			this.messageHistory = new ArrayList<MessageHistoryItem>();
			
			long startTime = System.currentTimeMillis();
			
			try {
				
				this.maybeSetCookieManager();
				
				String url = "https://services.fleet-portal.example/tds-map/messageThreadHistory.do";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				
				builder.appendQueryParameter("companyLocationID", companyLocationId.toString());
				builder.appendQueryParameter("assetId", assetId.toString());
				url = builder.build().toString();
				
				String json = internalExecute(url, this.encryptedUserId);
				
				if (json != null) {
					try {
						// Parsing of the raw JSON text is left to MessageHistoryItem. A
						// JSONException from it becomes the stored error through FatalException
						// and the outer catch.
						this.messageHistory = MessageHistoryItem.createListFrom(json);
						
						long endTime = System.currentTimeMillis();
						
						// Only a successful parse records timing.
						trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "messageHistoryLoad", this.companyLocationId.toString(), (endTime-startTime));
																
					} catch (JSONException e) {
						throw new FatalException(e);
					}
				}				
			} catch (Exception e) {
				setError(e);
			}
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));			
		}
			
	}
}
