/*
 * Fetches the server's answer about which of the given capabilities apply at one company location,
 * parses the returned JSON array into CapabilityModel items and reports the outcome to the
 * RemoteDataSyncService. run brackets the load with backgroundRefreshInProgress and
 * backgroundRefreshCompleted. It then reads the error slot inherited from
 * ExceptionHandlingRemoteDataService to choose the success or failure callback. Every failure
 * inside the load, including JSON errors, is stored in that slot instead of escaping run.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.CapabilityModel;

/**
 * A data loader that asynchronously loads the capabilities data from the server.
 * 
 */
public class CapabilitiesDataLoader extends ExceptionHandlingRemoteDataService {
	
	protected String encryptedUserId;
	protected Long companyLocationId;
	protected String[] capabilities;
	/**
	 * Starts null and is set to a fresh empty list at the start of each connected load. A null
	 * server response therefore leaves it empty rather than null, and the success callback
	 * receives that empty list.
	 */
	protected List<CapabilityModel> capabilityModelList = null;
	protected RemoteDataSyncService remoteDataSyncService;
	
	public CapabilitiesDataLoader(Context ctx, String encryptedUserId, String[] capabilities, long companyLocationId, RemoteDataSyncService remoteDataSyncService) {
		super(ctx);

		this.encryptedUserId = encryptedUserId;
		this.companyLocationId = companyLocationId;
		this.capabilities = capabilities;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	public void run() {
		this.remoteDataSyncService.backgroundRefreshInProgress();
		
		// Clears any error from an earlier run, because the result callback below is chosen only
		// from this slot.
		setError(null);
		
		this.loadCapabilitiesFromServer();
		
		// Completion is signalled before the result callback, on both the success and the failure
		// path.
		this.remoteDataSyncService.backgroundRefreshCompleted();
		

		if (getError() == null) {
			this.remoteDataSyncService.capabilityModelDataLoaded(this.capabilityModelList);
		} else {
			this.remoteDataSyncService.capabilityModelDataLoadFailed(getError());
		}
	}
	
	protected void loadCapabilitiesFromServer() {
		if (networkIsConnected()) {
			this.capabilityModelList = new ArrayList<CapabilityModel>();
			
			long startTime = System.currentTimeMillis();
			
			try {
				this.maybeSetCookieManager();
				
				String url = "https://services.fleet-portal.example/tds-ws-webapp/hasCapabilities";				
				Uri.Builder builder = Uri.parse(url).buildUpon();
				
				builder.appendQueryParameter("companyLocationID", this.companyLocationId.toString());
				
				// Pass in the requested capabilities
				for (String capability : this.capabilities) {
					// Adds one repeated capabilities parameter per entry, so {"a","b"} at location
					// 5 gives companyLocationID=5&capabilities=a&capabilities=b. An empty array
					// sends only the location.
					builder.appendQueryParameter("capabilities", capability);
				}
				
				url = builder.build().toString();
				
				// Get the response from the server and turn it into a list of capability model items.
				String strResponse = internalExecute(url, this.encryptedUserId);
				
				// A null response keeps the empty list created above and sets no error.
				if (strResponse != null) {
					try {
						JSONArray capabilityArray = new JSONArray(strResponse);
						this.capabilityModelList = new ArrayList<CapabilityModel>(capabilityArray.length());
						
						for (int i = 0; i < capabilityArray.length(); i++) {
							JSONObject obj = capabilityArray.getJSONObject(i);
							
							this.capabilityModelList.add(CapabilityModel.createFromJSONObject(obj));
						}
						
						long endTime = System.currentTimeMillis();
						
						// Timing is recorded only after a fully successful parse. Failed or null
						// responses record nothing.
						trackerTiming(remoteDataSyncService, "backgroundDataRefresh", "capabilityModelLoad", null, (endTime-startTime));
						
					} catch (JSONException e) {
						// Wrapped so that the outer catch stores it as the error, like any other
						// exception from the request.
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
