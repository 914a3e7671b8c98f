/*
 * Plain bean holding a user id, the current password and the new one entered twice. Its getter and
 * setter pairs become the four JSON property names. Nothing here checks that newPassword and
 * confirmPassword match.
 */
package dorlaren.mobile.tds.backend.shared;

/**
 * The password change sent to the portal, serialized by Jackson.
 */
public class PasswordReset {

	private String userId;
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
}
