/*
 * Represents the logged-in user and is passed between components as a Parcelable.
 * createFromJSONObject builds one from a login response plus the user id and password the caller
 * supplies, and pulls a timezone id out of an embedded text field. The home view model, asset
 * group and filters are set afterwards through setters. writeToParcel and the Parcel constructor
 * carry all twelve fields in one fixed order, ending with the nested HomeViewModel and
 * AssetFilters.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.domain.AssetFilters;
import dorlaren.mobile.tds.backend.remote.FatalException;

public class ValidUser implements Parcelable{
	private String userId;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	private String password;
	
	private String name;
	private String companyName;
	private String locationName;
	private long companyLocationId;
	/**
	 * These defaults apply only to objects made with the no-argument constructor; the Parcel
	 * constructor overwrites both with the parceled values.
	 */
	private String assetGroupName = "All Groups";
	private long assetGroupId = -1;
	private AssetFilters assetFilters;
	
	private String encryptedUserId;

	private String timezoneId;
	
	public String getName() {
		return name;
	}
	public void setName(String in) {
		name = in;
	}
	/**
	 * The field is a primitive long, so the getter boxes it and the setter unboxes its argument; a
	 * null argument throws NullPointerException.
	 */
	public Long getCompanyLocationId() {
		return companyLocationId;
	}
	public void setCompanyLocationId(Long in) {
		companyLocationId = in;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String in) {
		companyName = in;
	}
	
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String in) {
		locationName = in;
	}
	
	/**
	 * Returns an empty string when companyName is null; otherwise joins company and location with
	 * a hyphen, so "North" and "Depot" give "North-Depot".
	 */
	public String getCompanyLocationName() {
		if (null == companyName) return "";
		return companyName + "-" + locationName;
	}
	
	public String getEncryptedUserId() {
		return encryptedUserId;
	}
	public void setEncryptedUserId(String in) {
		encryptedUserId = in;
	}
	
	/**
	 * Stays null until setHomeViewModel runs, including on objects built by createFromJSONObject.
	 */
	private HomeViewModel homeViewModel;
	
	/**
	 * Only this constructor creates an AssetFilters; objects built from a Parcel get whatever was
	 * parceled.
	 */
	public ValidUser() {
		assetFilters = new AssetFilters();
	}
	
	/**
	 * Reads in exactly writeToParcel's order; the two nested objects come last and use their own
	 * class loaders.
	 */
	public ValidUser(Parcel in) {
		userId = in.readString();
		password = in.readString();
		name = in.readString();
		companyName = in.readString();
		locationName = in.readString();
		companyLocationId = in.readLong();
		assetGroupName = in.readString();
		assetGroupId = in.readLong();
		encryptedUserId = in.readString();
		timezoneId = in.readString();
		homeViewModel = in.readParcelable(HomeViewModel.class.getClassLoader());
		assetFilters = in.readParcelable(AssetFilters.class.getClassLoader());
	}
	
	/**
	 * Each key read below must be present, or the JSONException is rethrown as FatalException.
	 * Asset group name, group id and filters keep their constructor defaults.
	 */
	public static ValidUser createFromJSONObject(JSONObject jo, String uId, String pw) throws FatalException {
		ValidUser validUser = new ValidUser();
		try {
			validUser.setUserId(uId);
			validUser.setPassword(pw);
			validUser.setName(jo.getString("name"));
			validUser.setCompanyName(jo.getString("company"));
			validUser.setEncryptedUserId(jo.getString("encryptedUserid"));
			validUser.setLocationName(jo.getString("companyLocation"));
			validUser.setCompanyLocationId(jo.getLong("companyLocationID"));
			// The timezone id is the text between the first "id": " prefix and the next double
			// quote. For tzInfo {"id": "UTC", ...}, sPos lands just after the quote that opens UTC
			// and ePos on the quote that closes it, giving UTC. The match requires exactly one
			// space after the colon.
			String tzInfo = jo.getString("tzInfo");
			String identifier = "\"id\": \"";
			int sPos = tzInfo.indexOf(identifier) + identifier.length();
			int ePos = tzInfo.indexOf("\"", sPos);
			validUser.setTimezoneId(tzInfo.substring(sPos, ePos));
			
			return validUser;
		} catch (JSONException je) {
			throw new FatalException(je);
		}
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(password);
		dest.writeString(name);
		dest.writeString(companyName);
		dest.writeString(locationName);
		dest.writeLong(companyLocationId);
		dest.writeString(assetGroupName);
		dest.writeLong(assetGroupId);
		dest.writeString(encryptedUserId);
		dest.writeString(timezoneId);
		dest.writeParcelable(homeViewModel, flags);
		dest.writeParcelable(assetFilters, flags);
	}

	public static final Parcelable.Creator<ValidUser> CREATOR = new Creator<ValidUser>() {

		@Override
		public ValidUser createFromParcel(Parcel source) {
			return new ValidUser(source);
		}

		public ValidUser[] newArray(int size) {
			return new ValidUser[size];
		}
	};
	public String getTimezoneId() {
		return timezoneId;
	}
	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}
	
	public HomeViewModel getHomeViewModel() {
		return homeViewModel;
	}
	
	public void setHomeViewModel(HomeViewModel in) {
		this.homeViewModel = in;
	}
	public long getAssetGroupId() {
		return assetGroupId;
	}
	public void setAssetGroupId(long assetGroupId) {
		this.assetGroupId = assetGroupId;
	}
	public String getAssetGroupName() {
		return assetGroupName;
	}
	public void setAssetGroupName(String assetGroupName) {
		this.assetGroupName = assetGroupName;
	}
	public AssetFilters getAssetFilters() {
		return assetFilters;
	}
	public void setAssetFilters(AssetFilters assetFilters) {
		this.assetFilters = assetFilters;
	}

}
