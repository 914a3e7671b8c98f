/*
 * Fetches one alert for a company location and reports the outcome to a RemoteDataSyncService.
 * run() clears the inherited error state and lets loadAlertFromServer() fill either the alert
 * field or the error. It then calls exactly one of alertLoaded or alertLoadFailed, depending on
 * whether an error was recorded. Request and parse exceptions are captured through setError
 * instead of escaping run().
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.Alert;

public class AlertDataLoader extends ExceptionHandlingRemoteDataService {
    protected String encryptedUserId;
    protected Long companyLocationId;
    protected Long alertId;
    /**
     * Stays null until a non-empty response is parsed; run() does not reset it, so an empty
     * response leaves whatever an earlier run stored and still counts as success.
     */
    protected Alert alert = null;
    protected RemoteDataSyncService remoteDataSyncService;

    public AlertDataLoader(Context context, String encryptedUserId, Long companyLocationId, Long alertId, RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.encryptedUserId = encryptedUserId;
        this.companyLocationId = companyLocationId;
        this.alertId = alertId;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    @Override
    public void run() {
        setError(null);
        loadAlertFromServer();

        if(getError() == null) {
            remoteDataSyncService.alertLoaded(alert);
        }
        else {
            remoteDataSyncService.alertLoadFailed(getError());
        }
    }

    /**
     * Records failure only through setError: being offline gives NetworkNotConnectedException, a
     * JSON mapping IOException is wrapped in FatalException, and anything the request itself
     * throws is stored as is.
     */
    protected void loadAlertFromServer() {
        if(networkIsConnected()) {
            long trackerRequestTime = System.currentTimeMillis();

            try {
                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse("https://api.fleetportal.example/tds-ws-webapp/gwt-portal/alert").buildUpon();
                uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
                uriBuilder.appendQueryParameter("alertId", alertId.toString());

                String responseString = internalGWTGetExecute(uriBuilder.build().toString(), encryptedUserId, false, true).getResponseObject().toString();

                if(!responseString.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown JSON properties are ignored, so extra server fields do not make
                    // readValue fail.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    try {
                        this.alert = mapper.readValue(responseString, Alert.class);

                        // Timing is reported only after a successful parse, so failed or empty
                        // responses leave no tracker entry.
                        long trackerResponseTime = System.currentTimeMillis();
                        long timeTaken = trackerResponseTime - trackerRequestTime;
                        trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "alert", companyLocationId.toString(), timeTaken);
                    }
                    catch(IOException e) {
                        throw new FatalException(e);
                    }
                }
            }
            catch(Exception e) {
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }
    }
}
