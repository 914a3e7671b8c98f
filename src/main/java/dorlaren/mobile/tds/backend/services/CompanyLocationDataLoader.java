/*
 * Fetches the company location selection tree for one encrypted user id through a GWT-style GET
 * call. It converts the returned JSON array into CompanyLocation objects and passes them, or the
 * error, to the RemoteDataSyncService. run clears the error slot, loads, and picks the callback
 * solely from whether that slot is still empty.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.CompanyLocation;

public class CompanyLocationDataLoader extends
		ExceptionHandlingRemoteDataService {
	private final String encryptedUserId;
	private final RemoteDataSyncService remoteDataSyncService;
	
	
	public CompanyLocationDataLoader(Context ctx, String encryptedUserId, RemoteDataSyncService remoteDataSyncService) {
		super(ctx);
		this.encryptedUserId = encryptedUserId;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	protected List<CompanyLocation> loadCompanyLocationsFromServer() {
        List<CompanyLocation> locations = null;
        setError(null);
        
		if (networkIsConnected()) {
			
			try {
				
				maybeSetCookieManager();
				
				String url = "https://services.fleet-portal.example/tds-ws-webapp/gwt-portal/getCompanyLocationSelectionTreeMenu";
				
				GWTServerResponse json = internalGWTGetExecute(url, this.encryptedUserId, true, false);
				
				// A response object that is not a JSONArray throws ClassCastException here, which
				// the catch below stores as the error.
				JSONArray jsonArray = (JSONArray)json.getResponseObject();
				locations = CompanyLocation.createListFromJSONObject(jsonArray);

			} catch (Exception e) {
				setError(e);
			}
		} else {
			setError(new NetworkNotConnectedException("No network connection available."));
		}

		// Null whenever an error was set, since locations is assigned only after a successful
		// conversion.
		return locations;
	}

	public void run() {
		setError(null);
		List<CompanyLocation> locations = loadCompanyLocationsFromServer();

		if (getError() == null) {
			remoteDataSyncService.companyLoadCompleted(locations);
		} else {
			remoteDataSyncService.companyLoadFailed(getError());
			
		}
		
	};
}
