/*
 * Plain holder for an outgoing message request: target asset ids as a primitive long array, an
 * expiration timestamp as a string, a form name and the message text. Every field starts null, and
 * getters return the stored references as they are.
 */
package dorlaren.mobile.tds.backend.shared;

public class SendMessageRequestData {

	private long [] assetIds = null;
	
	public long[] getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(long[] in) {
		assetIds = in;
	}

	private String expirationTimestamp = null;
	public String getExpirationTimestamp() {
		return expirationTimestamp;
	}
	public void setExpirationTimestamp(String in) {
		expirationTimestamp = in;
	}
	
	private String formName;
	public String getFormName() {
		return formName;
	}
	public void setFormName(String name) {
		formName = name;
	}
	
	private String message;
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
