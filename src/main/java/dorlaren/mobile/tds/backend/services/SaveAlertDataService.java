/*
 * Posts an edited Alert as an update operation to the alert service and passes the server's copy
 * back to the RemoteDataSyncService. run wraps the alert in an AlertOperationRequest, posts it for
 * the company location, and parses a non-empty response into a new Alert with Jackson. Any
 * exception, a failed parse or a missing network becomes the error, which selects alertSaveError
 * over alertSaved.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.Alert;
import dorlaren.mobile.tds.backend.shared.portal.AlertOperationRequest;

public class SaveAlertDataService extends ExceptionHandlingRemoteDataService {

	private final Alert myAlert;
	private final String encryptedUserId;
	private final Long companyLocationId;
	private final RemoteDataSyncService remoteDataSyncService;

	public SaveAlertDataService(Context context, String encryptedUserId,
			Long companyLocationId, Alert pAlert,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);

		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.myAlert = pAlert;
		this.remoteDataSyncService = remoteDataSyncService;

	}

	@Override
	public void run() {
		// Stays null when the server returns an empty response, so alertSaved can receive null on
		// success.
		Alert aAlert = null;
		setError(null);

		if (networkIsConnected()) {

			long start = System.currentTimeMillis();
			
			try {
				maybeSetCookieManager();

				AlertOperationRequest data = new AlertOperationRequest();
				data.setDataSource("AlertEditDS");
				data.setOperationType("update");
				data.setData(myAlert);

				String url = "https://services.fleetdata.example/tds-ws-webapp/gwt/alert";

				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID",
						companyLocationId.toString());

				GWTPostData4ObjectData gwtPostData = internalGWTPostExecute(
						builder.build().toString(), encryptedUserId, false,
						true, data);
				// The response is compared as text: an empty string skips both parsing and the
				// timing report, leaving aAlert null.
				String response = gwtPostData.getResponseObject().toString();
				if (!response.equals("")) {
					ObjectMapper om = new ObjectMapper();
					try {
						aAlert = om.readValue(response, Alert.class);
					} catch (IOException e) {
						// Rethrown as FatalException so the outer catch records it as the error.
						throw new FatalException(e);
					}
					trackerTiming(remoteDataSyncService, "backgroundDataSave", "alert", null, System.currentTimeMillis() - start);
				}
			} catch (Exception ex) {
				setError(ex);
			}
		} else {
			setError(new NetworkNotConnectedException("Network not available"));
		}

		if (getError() == null) {
			remoteDataSyncService.alertSaved(aAlert);
		} else {
			remoteDataSyncService.alertSaveError();
		}

	}

}
