package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.HomeViewModel;
import dorlaren.mobile.tds.backend.shared.ValidUser;

/**
 * Switches the server-side company location for a user and rebuilds the user from the reply, which
 * carries a new encrypted user id. It then loads the map bounds for that location and saves the
 * user locally.
 */
public class ChangeLocationDataLoader extends
		ExceptionHandlingRemoteDataService {
	private final ValidUser pValidUser;
	private final RemoteDataSyncService remoteDataSyncService;
	
	public ChangeLocationDataLoader(Context ctx, ValidUser pValidUser, RemoteDataSyncService remoteDataSyncService) {
		super(ctx);
		this.pValidUser = pValidUser;
		this.remoteDataSyncService = remoteDataSyncService;
	}
	@Override
	public void run() {

		// user stays null unless the changeLocation call succeeds. A null home view response still
		// reports success with the new user, but that user gets no home view model and is not
		// saved.
		ValidUser user = null;
		setError(null);
		
		if (networkIsConnected()) {
			
			try {
								
				maybeSetCookieManager();
				
				// Setup our gwt call to change the company location.
				String url = "https://services.fleet-portal.example/tds-ws-webapp/gwt/changeLocation";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID", pValidUser.getCompanyLocationId().toString());
				url = builder.build().toString();
								
				// Set the gwt call into action, retrieving the new company location.
				GWTServerResponse json = internalGWTGetExecute(url, pValidUser.getEncryptedUserId(), false, true);
				
				// The reply must be a JSON object. Any other type throws a ClassCastException,
				// which is recorded below as the error.
				JSONObject jsonObject = (JSONObject)json.getResponseObject();

				// Create a user with the new company information.  We'll still need to fill in the map
				// view details for the location that we just changed to, but we have the new encrypted
				// user id value at least.
				user = ValidUser.createFromJSONObject(jsonObject, pValidUser.getUserId(), pValidUser.getPassword());
				
				url = "https://services.fleet-portal.example/tds-map/homeview.do";
				builder = Uri.parse(url).buildUpon();
				// The target location comes from the caller's user, not from the changeLocation
				// reply.
				builder.appendQueryParameter("companyLocationID", pValidUser.getCompanyLocationId().toString());
				url = builder.build().toString();
				
				// Fetch the new home view model based on the encrypted user id which is stored inside
				// of our user object that we just created.
				String strResponse = internalExecute(url, user.getEncryptedUserId());
				
				if (strResponse != null) {
					
					try {

						HomeViewModel userHomeViewModel = new HomeViewModel();
						
						JSONObject userHomeView = new JSONObject(strResponse);
						
						// Build the user's home view model.
						userHomeViewModel.setMaxLatitude(userHomeView.getDouble("maxLatitude"));
						userHomeViewModel.setMaxLongitude(userHomeView.getDouble("maxLongitude"));
						userHomeViewModel.setMinLatitude(userHomeView.getDouble("minLatitude"));
						userHomeViewModel.setMinLongitude(userHomeView.getDouble("minLongitude"));
												
						userHomeViewModel.setCompanyLocationId(userHomeView.getLong("companyLocationId"));

						userHomeViewModel.reset();
						
						// Tie the home view model to the user and save the user.
						user.setHomeViewModel(userHomeViewModel);
						// The user is saved only after its home view model is attached, so a
						// stored user always has map bounds.
						MyApp.getDB().saveValidUser(user);
						
						setError(null);
						
					} catch (JSONException e) {
						throw new FatalException(e);
					}
					
				}
				
			} catch (Exception e) {
				setError(e);
			}
		} else {
			setError(new NetworkNotConnectedException("Network not available"));
		}

		if (getError() == null) {
			remoteDataSyncService.companyLocationRefreshed(user);
		} else {
			// The failure callback receives the loader itself, so the handler can read the
			// requested user back through getValidUser.
			remoteDataSyncService.changeCompanyLocationError(this);
		}

	}

	public ValidUser getValidUser() {
		return pValidUser;
	}
	
	
}
