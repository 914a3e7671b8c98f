/*
 * Adds an Alert payload to the fields inherited from DSOperationRequest.
 */
package dorlaren.mobile.tds.backend.shared.portal;

import dorlaren.mobile.tds.backend.shared.Alert;

public class AlertOperationRequest extends DSOperationRequest {
	
	private Alert data;

	public Alert getData() {
		return data;
	}

	public void setData(Alert data) {
		this.data = data;
	}
}
