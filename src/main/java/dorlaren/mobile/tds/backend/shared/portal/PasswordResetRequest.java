/*
 * Wraps a single PasswordReset payload in one data field.
 */
package dorlaren.mobile.tds.backend.shared.portal;

import dorlaren.mobile.tds.backend.shared.PasswordReset;

public class PasswordResetRequest {
	private PasswordReset data;

	public PasswordReset getData() {
		return data;
	}

	public void setData(PasswordReset data) {
		this.data = data;
	}
}
