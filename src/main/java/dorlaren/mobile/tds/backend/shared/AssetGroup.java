/*
 * Names a group of assets by id and name, built either from a JSON object or from a Parcel.
 * createFromJSONObject requires both keys and wraps any JSONException in FatalException. The
 * parcel writer and reader both keep the order objectId, then name.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;

public class AssetGroup implements Parcelable {
	
	private Long objectId;
	private String name;
	
	public AssetGroup(Parcel src){

    	// readLong yields a primitive that is boxed into the Long field, so an unparcelled group
    	// always has a non-null id.
    	this.objectId = src.readLong();
    	this.name = src.readString();
    }
	
	public AssetGroup(){
		
	}
	
	public static AssetGroup createFromJSONObject(JSONObject object) throws FatalException {
		AssetGroup assetGroup = new AssetGroup();
		try {
			// getLong and getString throw when a key is missing or cannot be converted, so a
			// partial object produces a FatalException instead of a half-filled group.
			assetGroup.setObjectId(object.getLong("objectId"));
			assetGroup.setName(object.getString("name"));
			
		} catch (JSONException e) {
			throw new FatalException(e);
		}
		return assetGroup;
	}

	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AssetGroup> CREATOR = new Parcelable.Creator<AssetGroup>() {
        public AssetGroup createFromParcel(Parcel in) {
            return new AssetGroup(in);
        }

        public AssetGroup[] newArray(int size) {
            return new AssetGroup[size];
        }
    };
    
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(objectId);
    	dest.writeString(name);

    }

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	
}
