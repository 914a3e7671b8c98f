/*
 * Holds the server's answer to a sent message and builds it from a JSON object. It reads the asset
 * ids, message, form name, and the expiration time both as a long and as a string. Any JSON error
 * is rethrown as FatalException.
 */
package dorlaren.mobile.tds.backend.shared;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;

public class SendMessageResponseData {

	private String expirationTimestampString = null;
	public String getExpirationTimestampString() {
		return expirationTimestampString;
	}
	public void setExpirationTimestampString(String expirationTimestampString) {
		this.expirationTimestampString = expirationTimestampString;
	}
	
	/**
	 * Every key (assetIds, message, formName, expirationTimestamp, expirationTimestampString) must
	 * be present and convertible, and the first one that fails aborts the whole parse. The id
	 * array is sized from the JSON array and filled in place through the getter. For example, [5,
	 * 7] becomes a Long array {5, 7}, and an empty JSON array gives an empty Long array.
	 */
	public static SendMessageResponseData createFromJSONObject(JSONObject jo) throws FatalException {
		SendMessageResponseData response = new SendMessageResponseData();
		try {
			JSONArray idsJsonArray = jo.getJSONArray("assetIds");
			response.setAssetIds(new Long[idsJsonArray.length()]);
			
			for (int i = 0; i < idsJsonArray.length(); i++) {
				response.getAssetIds()[i] = Long.valueOf(idsJsonArray.getLong(i));
			}		
			response.setMessage(jo.getString("message"));
			
			response.setFormName(jo.getString("formName"));
			response.setExpirationTimestamp(jo.getLong("expirationTimestamp"));
			response.setExpirationTimestampString(jo.getString("expirationTimestampString"));
			return response;
		} catch (JSONException e) {
			throw new FatalException(e);
		}		
	}
	/**
	 * Uses boxed Long elements, unlike the primitive long array in SendMessageRequestData; null
	 * until set.
	 */
	private Long [] assetIds = null;
	
	public Long[] getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(Long[] in) {
		assetIds = in;
	}

	private Long expirationTimestamp = null;
	public Long getExpirationTimestamp() {
		return expirationTimestamp;
	}
	public void setExpirationTimestamp(Long in) {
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
