/*
 * Represents one point on an asset's history track: position and course, an image name, popup and
 * history text, an event name and address parts. It also keeps an EarthPoint for that position and
 * a screen Point for drawing. It is created either from a JSON object or from a Parcel. Both paths
 * end with earthPoint set and screenCoords holding a fresh Point at (0, 0), so screen coordinates
 * must be filled in afterwards. The no-argument constructor leaves both null. The parcel writer
 * and reader walk the same field order.
 */
package dorlaren.mobile.tds.backend.shared;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;

public class AssetHistory implements Parcelable {
	
	private double lat;
	private double lon;
	private double course;
	private String imgName;
	private String popupMessage;
	private String historyMessage;
	private String eventName;
	private String address;
	private String city;
	private String state;
	
	/**
	 * Built from lat and lon in createFromJSONObject; setLat and setLon do not update it, so
	 * changing the position later leaves this point unchanged.
	 */
	private EarthPoint earthPoint;
	/**
	 * getScreenCoords returns this same Point object, not a copy, so a caller that moves it
	 * changes this history entry.
	 */
	private Point screenCoords;
	
	
	public AssetHistory(Parcel src){

		this.lat = src.readDouble();
		this.lon = src.readDouble();
		this.course = src.readDouble();
		this.imgName = src.readString();
		this.popupMessage = src.readString();
		this.historyMessage = src.readString();
		this.eventName = src.readString();
		this.address = src.readString();
		this.city = src.readString();
		this.state = src.readString();
		
		// The EarthPoint class loader is passed so readParcelable can locate that class while
		// rebuilding the nested object.
		this.earthPoint = src.readParcelable(EarthPoint.class.getClassLoader());
		// screen coordinates are not parcelled
		this.screenCoords = new Point();
    }
	
	public AssetHistory(){
		
	}
	
	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getCourse() {
		return course;
	}

	public void setCourse(double course) {
		this.course = course;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getPopupMessage() {
		return popupMessage;
	}

	public void setPopupMessage(String popupMessage) {
		this.popupMessage = popupMessage;
	}

	public String getHistoryMessage() {
		return historyMessage;
	}

	public void setHistoryMessage(String historyMessage) {
		this.historyMessage = historyMessage;
	}

	

	public EarthPoint getEarthPoint() {
		return earthPoint;
	}

	public void setEarthPoint(EarthPoint earthPoint) {
		this.earthPoint = earthPoint;
	}

	public Point getScreenCoords() {
		return screenCoords;
	}

	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public static AssetHistory createFromJSONObject(JSONObject object) throws FatalException {
		AssetHistory assetHistory = new AssetHistory();
		try {
			
			// lat, lon, course, imgName, historyMessage and popupMessage are required; a missing
			// key throws JSONException, which is wrapped in FatalException.
			assetHistory.setLat(object.getDouble("lat"));
			assetHistory.setLon(object.getDouble("lon"));
			assetHistory.setCourse(object.getDouble("course"));

			assetHistory.setImgName(object.getString("imgName"));
			assetHistory.setHistoryMessage(object.getString("historyMessage"));
			assetHistory.setPopupMessage(object.getString("popupMessage"));
			// optString returns "" for an absent key, so eventName, address, city and state are
			// never null after loading from JSON.
			assetHistory.setEventName(object.optString("eventName"));
			assetHistory.setAddress(object.optString("address"));
			assetHistory.setCity(object.optString("city"));
			assetHistory.setState(object.optString("state"));
	    	
			// Must come after setLat and setLon, because the point is built from their getters.
			assetHistory.setEarthPoint(new EarthPoint(assetHistory.getLat(), assetHistory.getLon()));
			assetHistory.setScreenCoords(new Point());
			
			
			
		} catch (JSONException e) {
			throw new FatalException(e);
		}
		return assetHistory;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AssetHistory> CREATOR = new Parcelable.Creator<AssetHistory>() {
        public AssetHistory createFromParcel(Parcel in) {
            return new AssetHistory(in);
        }

        public AssetHistory[] newArray(int size) {
            return new AssetHistory[size];
        }
    };
    	    
    public void writeToParcel(Parcel dest, int flags) {

    	
    	dest.writeDouble(lat);
    	dest.writeDouble(lon);
    	dest.writeDouble(course);
    	dest.writeString(imgName);
    	dest.writeString(popupMessage);
    	dest.writeString(historyMessage);
    	dest.writeString(eventName);
    	dest.writeString(address);
    	dest.writeString(city);
    	dest.writeString(state);
    	// Written last, matching the read order in the Parcel constructor.
    	dest.writeParcelable(earthPoint, flags);

    }
	
}
