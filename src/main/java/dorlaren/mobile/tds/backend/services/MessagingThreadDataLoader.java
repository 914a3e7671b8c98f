/*
 * Fetches the message threads for one company location from the server in a background run and
 * reports the list, or the error, to the RemoteDataSyncService. run brackets the load between
 * backgroundRefreshInProgress and backgroundRefreshCompleted, then picks the success or failure
 * callback by whether an error was recorded. loadMessageThreadsFromServer writes its result into
 * messageThreadList and any failure into the inherited error, and run reads both afterwards.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.MessageThread;

public class MessagingThreadDataLoader extends ExceptionHandlingRemoteDataService {

	protected String encryptedUserId;
	protected Long companyLocationId;
	protected RemoteDataSyncService remoteDataSyncService;
	/**
	 * Stays null until a connected load starts. An empty list is assigned before the request, so a
	 * null response body leaves it empty rather than null.
	 */
	protected List<MessageThread> messageThreadList = null;
	
	public MessagingThreadDataLoader(Context context, String encryptedUserId,
			Long companyLocationId,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.remoteDataSyncService = remoteDataSyncService;
	}


	@Override
	public void run() {

		remoteDataSyncService.backgroundRefreshInProgress();

		// Clearing the error first lets a reused instance report success after an earlier failure.
		setError(null);

		loadMessageThreadsFromServer();

		remoteDataSyncService.backgroundRefreshCompleted();

		if (getError() == null) {
			remoteDataSyncService.messageThreadDataLoaded(messageThreadList);
		} else {
			remoteDataSyncService.messageThreadDataLoadFailed(getError());
		}
		
	}
	
	protected void loadMessageThreadsFromServer() {

		if (networkIsConnected()) {

			messageThreadList = new ArrayList<MessageThread>();
			long start = System.currentTimeMillis();

			try {

				maybeSetCookieManager();

				String url = "https://services.fleetdata.example/tds-map/messageThreads.do";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID", companyLocationId.toString());
				String data = internalExecute(builder.build().toString(),
					this.encryptedUserId);

				if (data != null) {
					try {
						messageThreadList = MessageThread.createListFrom(data);
						trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "messageThreadLoad", companyLocationId.toString(), System.currentTimeMillis() - start);
					} catch (JSONException e) {
						// Wrapping the parse failure lets the outer catch record it like any other
						// error, so run sends the failure callback.
						throw new FatalException(e);
					}
				}
			} catch (Exception ex) {
				setError(ex);
			}

		} else {
			setError(new NetworkNotConnectedException(
					"No network connection available."));
		}
	}	
	
}
