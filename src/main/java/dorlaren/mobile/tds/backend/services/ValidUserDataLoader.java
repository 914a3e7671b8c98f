/*
 * Signs a stored user in again, rebuilds its ValidUser from the server, saves it to the local
 * database and reports to the RemoteDataSyncService. run authenticates with the stored user id and
 * password, and switches location if the stored one differs from the one in the sign-in response.
 * It then carries over the stored asset group and filters and loads the home view map bounds. The
 * step variable names the request in progress. On failure it is sent to the analytics tracker with
 * the exception and its cause, and then validUserError receives the loader.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.HomeViewModel;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class ValidUserDataLoader extends ExceptionHandlingRemoteDataService {

	private final ValidUser pValidUser;
	private final RemoteDataSyncService remoteDataSyncService;

	public ValidUserDataLoader(Context context, ValidUser pValidUser,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);

		this.pValidUser = pValidUser;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {
		// Holds the URL of the current request, or SQLite_Save during the database write, and
		// stays null if the failure comes before the first request.
		String step = null;
		ValidUser aValidUser = null;
		setError(null);

		if (networkIsConnected()) {
			try {
				maybeSetCookieManager();

				String url = "https://services.fleetdata.example/tds-ws-webapp/gwt-portal/authenticationEntry";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				// Make the gwt auth request and populate the aValidUser
				Map<String, String> userAndPass = new HashMap<String, String>();
				userAndPass.put("userid", pValidUser.getUserId());
				userAndPass.put("password", pValidUser.getPassword());
				step = url;
				JSONObject authJSONObj = (JSONObject) internalGWTAuthExecute(builder
						.build().toString(), userAndPass);
				aValidUser = ValidUser.createFromJSONObject(
						authJSONObj,
						pValidUser.getUserId(), pValidUser.getPassword());

				url = "https://services.fleetdata.example/tds-ws-webapp/gwt/changeLocation";
				
				// A stored location id of 0 skips the switch. Otherwise the switch runs only when
				// the signed-in location differs, and its response replaces aValidUser.
				if (pValidUser.getCompanyLocationId() != 0 && !aValidUser.getCompanyLocationId().equals(pValidUser.getCompanyLocationId())) {
					builder = Uri.parse(url).buildUpon();
					step = url;
					builder.appendQueryParameter("companyLocationID",
							pValidUser.getCompanyLocationId().toString());
					// Make the gwt change location request and populate the aValidUser
					JSONObject jsonObject = (JSONObject) internalGWTGetExecute(builder
							.build().toString(), aValidUser.getEncryptedUserId(),
							false, true).getResponseObject();
					aValidUser = ValidUser.createFromJSONObject(
							jsonObject,
							pValidUser.getUserId(), pValidUser.getPassword());
				}

				// The stored asset group and filters are kept, as the credentials are.
				aValidUser.setAssetGroupId(pValidUser.getAssetGroupId());
				aValidUser.setAssetGroupName(pValidUser.getAssetGroupName());
				aValidUser.setAssetFilters(pValidUser.getAssetFilters());

				// get the home view
				step = "https://services.fleetdata.example/tds-map/homeview.do";
				url = step;
				builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("companyLocationID",
						aValidUser.getCompanyLocationId().toString());
				String data = internalExecute(builder.build().toString(),
						aValidUser.getEncryptedUserId());

				// A null body skips the home view and the database save, yet run still reports
				// success with a user that has no HomeViewModel.
				if (data != null) {
					try {
						HomeViewModel hvm = new HomeViewModel();
						JSONObject jObj = new JSONObject(data);
						hvm.setMaxLatitude( jObj.getDouble("maxLatitude"));
						hvm.setMaxLongitude( jObj.getDouble("maxLongitude"));
						hvm.setMinLatitude( jObj.getDouble("minLatitude"));
						hvm.setMinLongitude( jObj.getDouble("minLongitude"));
						hvm.setCompanyLocationId( jObj.getLong("companyLocationId"));
						hvm.reset();
						aValidUser.setHomeViewModel(hvm);
						step = "SQLite_Save";

						DBAdapter db = MyApp.getDB();
						
						db.saveValidUser(aValidUser);
						// Records the save time in milliseconds alongside the stored user.
						db.setDataDate(1L, "valid_user", System.currentTimeMillis());
						
					} catch(JSONException e) {
						throw new FatalException(e);
					}
				}
			} catch (Exception ex) {
				setError(ex);
			}

		} else {
			setError(new NetworkNotConnectedException("Network not available"));
			aValidUser = null;
		}

		if (getError() == null) {
			remoteDataSyncService.validUserRefreshed(aValidUser);
		} else

		{

			Tracker t = ((MyApp) remoteDataSyncService.getApplication())
					.getTracker();

			// The description joins these with colons: the class name, the step, the exception
			// class, the cause's class and message when there is a cause, then run(). With no
			// network, step is still null, so the second field reads null.
			String description = getClass().getName() + ":" + step + ":"
					+ getError().getClass().getName();
			if (getError().getCause() != null) {
				description += ":"
						+ getError().getCause().getClass().getName()
						+ ":"
						+ getError().getCause().getMessage();
			}
			description += ":run()";

			t.send(new HitBuilders.ExceptionBuilder().setDescription(
					description).setFatal(false).build());

			remoteDataSyncService.validUserError(this);
		}
	}

	public ValidUser getValidUser() {
		return pValidUser;
	}
}
