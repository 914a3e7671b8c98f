/*
 * Models company locations as a tree in which each node has an id, a company id, a name and a list
 * of child nodes. createListFromJSONObject turns a flat JSON array into that tree under a hidden
 * root and returns only the root's children. The Parcel pair writes and reads the child list
 * recursively, so a whole tree crosses components as one value.
 */
package dorlaren.mobile.tds.backend.shared;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.mobile.tds.backend.remote.FatalException;

public class CompanyLocation implements Parcelable {
    private Long objectid;
    private Long companyId;
    private String name;
    private List<CompanyLocation> locations = new ArrayList<>();

    public static final Creator<CompanyLocation> CREATOR = new Creator<CompanyLocation>() {
        @Override
        public CompanyLocation createFromParcel(Parcel in) {
            return new CompanyLocation(in);
        }

        @Override
        public CompanyLocation[] newArray(int size) {
            return new CompanyLocation[size];
        }
    };

    public CompanyLocation(){
    }

    public CompanyLocation(Parcel source){
        this.objectid = source.readLong();
        this.companyId = source.readLong();
        this.name = source.readString();
        this.locations = new ArrayList<>();
        // readList rebuilds each child through CREATOR using this class loader, matching writeList
        // on the write side.
        source.readList(this.locations, CompanyLocation.class.getClassLoader());
    }

    public String getName() {return this.name; }
    public void setName(String name) { this.name = name; }
    public Long getObjectid() {return objectid;}
    public void setObjectid(Long objectid) {this.objectid = objectid;}
    /**
     * Returns the names of direct children only, in list order. An empty child list gives an empty
     * array.
     */
    public String[] getCompanyLocationNames() {
        String[] loctlist = new String[getLocations().size()];
        int count = 0;
        for(CompanyLocation loc : getLocations()) {
            loctlist[count] = loc.getName();
            count++;
        }
        return loctlist;
    }

    // Builds a folder tree from the flat list; folders nest under the root, other entries go under the current folder.
    public static List<CompanyLocation> createListFromJSONObject(JSONArray jsonArray) throws FatalException {
        // The root is a placeholder with objectid -1. The pop checks below compare against -1, so
        // the root is never removed.
        CompanyLocation root = new CompanyLocation();
        root.setName("root");
        root.setObjectid(-1L);
        root.setCompanyId(-1L);
        Stack<CompanyLocation> locStack = new Stack<>();
        locStack.push(root);
        Long folderId = null;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject locationJson = jsonArray.getJSONObject(i);
                CompanyLocation comloc = new CompanyLocation();
                Long companyId = null;
                try{
                    // companyid is optional: if it is absent or not a number, the entry keeps a
                    // null company id.
                    companyId = locationJson.getLong("companyid");
                } catch (JSONException e){
                }
                comloc.setCompanyId(companyId);
                comloc.setName(locationJson.getString("name"));
                comloc.setObjectid(locationJson.getLong("objectid"));
                if(locationJson.getBoolean("isFolder")) {
                    // The stack never holds more than the root plus one folder, so a single pop
                    // returns to the root and folders never nest inside other folders.
                    if(!locStack.peek().getObjectid().equals(-1L)) {
                        locStack.pop();
                    }
                    locStack.peek().getLocations().add(comloc);
                    locStack.push(comloc);
                    folderId = comloc.getObjectid();
                }
                else {
                    // folderId holds either the last folder's objectid or the previous entry's
                    // company id. Example: folder 5 is followed by entries with companyid 5, 7 and
                    // 7. The first entry goes under folder 5; the 7 differs, so the stack drops
                    // back to the root, and both 7s land under the root. Entries that come before
                    // any folder also go under the root.
                    if (folderId != null && !folderId.equals(comloc.getCompanyId())) {
                        if(!locStack.peek().getObjectid().equals(-1L)) {
                            locStack.pop();
                        }
                        locStack.peek().getLocations().add(comloc);
                        folderId = comloc.getCompanyId();
                    }
                    else {
                        locStack.peek().getLocations().add(comloc);
                        folderId = comloc.getCompanyId();
                    }

                }


            }
        } catch (JSONException e) {
            throw new FatalException(e);
        }

        return root.getLocations();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(objectid);
        // A null company id is written as 0 and therefore reads back as 0, not null.
        if(companyId == null ){
            parcel.writeLong(0);
        } else {
            parcel.writeLong(companyId);
        }
        parcel.writeString(name);
        parcel.writeList(locations);
    }

    public List<CompanyLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<CompanyLocation> locations) {
        this.locations = locations;
    }

    public Long getCompanyId() {return companyId;}
    public void setCompanyId(Long companyId) {this.companyId = companyId;}
}
