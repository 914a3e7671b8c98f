/*
 * Sends a password change for a user to the portal service and reports the outcome to the
 * RemoteDataSyncService. run builds a PasswordResetRequest from the user id and the three password
 * strings and posts it. Any exception, or a missing network, is recorded as the error. The new
 * password is stored on the shared ValidUser before passwordResetSuccess only when no error was
 * recorded. Otherwise the loader itself goes to passwordResetError, where getValidUser exposes the
 * user.
 */
package dorlaren.mobile.tds.backend.services;

import android.content.Context;
import android.net.Uri;

import dorlaren.mobile.tds.backend.remote.NetworkNotConnectedException;
import dorlaren.mobile.tds.backend.shared.PasswordReset;
import dorlaren.mobile.tds.backend.shared.ValidUser;
import dorlaren.mobile.tds.backend.shared.portal.PasswordResetRequest;

public class ResetPasswordDataLoader extends ExceptionHandlingRemoteDataService {

	private final ValidUser pValidUser;
	private final String oldPassword;
	private final String newPassword;
	private final String confirmPassword;
	private final RemoteDataSyncService remoteDataSyncService;

	public ResetPasswordDataLoader(Context context, ValidUser pValidUser,
			String oldPassword, String newPassword, String confirmPassword,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);

		this.pValidUser = pValidUser;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.confirmPassword = confirmPassword;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {
		setError(null);

		if (networkIsConnected()) {
			try {
				maybeSetCookieManager();

				String url = "https://services.fleetdata.example/tds-ws-webapp/gwt-portal/resetPassword";
				Uri.Builder builder = Uri.parse(url).buildUpon();
				// The request carries fixed values for the user and location parameters, not this
				// user's session values; the user is identified only by the id inside the posted
				// body.
				builder.appendQueryParameter("encryptedUserid", "null");
				builder.appendQueryParameter("companyLocationID", "0");

				PasswordResetRequest passwordResetRequest = new PasswordResetRequest();
				PasswordReset requestData = new PasswordReset();
				requestData.setUserId(pValidUser.getUserId());
				requestData.setOldPassword(oldPassword);
				requestData.setNewPassword(newPassword);
				requestData.setConfirmPassword(confirmPassword);
				passwordResetRequest.setData(requestData);

				// The response is not read; success means only that the call returned without
				// throwing.
				internalGWTPostExecute(builder.build().toString(), null, false,
						true, passwordResetRequest);
			} catch (Exception ex) {
				setError(ex);
			}

		} else {
			setError(new NetworkNotConnectedException("Network not available"));
		}

		if (getError() == null) {
			pValidUser.setPassword(newPassword);
			remoteDataSyncService.passwordResetSuccess(pValidUser);
		} else {
			remoteDataSyncService.passwordResetError(this);
		}

	}

	public ValidUser getValidUser() {
		return pValidUser;
	}
}
