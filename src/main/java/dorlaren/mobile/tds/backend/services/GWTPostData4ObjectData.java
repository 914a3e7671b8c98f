package dorlaren.mobile.tds.backend.services;

/**
 * The data object of a GWT response: a JSONObject or a JSONArray, as the caller asked for.
 */
public class GWTPostData4ObjectData {

	private Object responseObject;

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}
}
