/*
 * Sends one text message, with its form name and expiration, to a set of assets through the
 * sendTextMessages service and tells the RemoteDataSyncService whether it worked. run copies the
 * constructor arguments into a SendMessageRequestData, posts it for the company location, and
 * parses the reply as SendMessageResponseData. The parsed result is discarded. It matters only
 * because a thrown exception becomes the error, which selects messageSentError over messageSent.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.SendMessageRequestData;
import dorlaren.mobile.tds.backend.shared.SendMessageResponseData;

public class SendMessageDataService extends ExceptionHandlingRemoteDataService {

	private final String encryptedUserId;
	private final Long companyLocationId;
	private final long[] assetIds;
	private final String messageText;
	private final String messageFormName;
	private final String expirationTimestamp;
	private final RemoteDataSyncService remoteDataSyncService;

	public SendMessageDataService(Context context, String encryptedUserId,
			Long companyLocationId, long[] assetIds, String messageText, String messageFormName, String expirationTimestamp,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);

		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.assetIds = assetIds;
		this.messageText = messageText;
		this.messageFormName = messageFormName;
		this.expirationTimestamp = expirationTimestamp;
		this.remoteDataSyncService = remoteDataSyncService;

	}
	
	@Override
	public void run() {
		// Reset before the attempt so the final branch reflects only this run.
		setError(null);

		if (networkIsConnected()) {
			try {
				maybeSetCookieManager();

				SendMessageRequestData sendMessageRequestData = new SendMessageRequestData();
				sendMessageRequestData.setAssetIds(assetIds);
				sendMessageRequestData.setMessage(messageText);
				sendMessageRequestData.setFormName(messageFormName);
				sendMessageRequestData.setExpirationTimestamp(expirationTimestamp);

				String url = "https://services.fleetdata.example/tds-ws-webapp/gwt/sendTextMessages";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID",
						companyLocationId.toString());
				GWTPostData4ObjectData gwtPostData = internalGWTPostExecute(
						builder.build().toString(), encryptedUserId, false,
						true, sendMessageRequestData);
				// The cast requires the response object to be a JSONObject; any other type throws
				// ClassCastException, which is caught below and reported as a send failure.
				SendMessageResponseData
						.createFromJSONObject((JSONObject) gwtPostData
								.getResponseObject());
			} catch (Exception ex) {
				setError(ex);
			}

		} else {
			setError(new NetworkNotConnectedException("Network not available"));
		}

		if (getError() == null) {
			remoteDataSyncService.messageSent();
		} else {
			remoteDataSyncService.messageSentError();
		}

	}

}
