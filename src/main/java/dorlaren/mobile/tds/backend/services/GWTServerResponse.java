package dorlaren.mobile.tds.backend.services;

/**
 * The "response" wrapper of a GWT web service answer: status, message and the data object.
 */
public class GWTServerResponse extends GWTPostData4ObjectData {

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
