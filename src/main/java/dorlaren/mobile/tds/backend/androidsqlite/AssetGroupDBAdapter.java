/*
 * Names the asset_group table and its columns: a company location id, an object id and a group
 * name.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class AssetGroupDBAdapter {

	public static final String DATABASE_TABLE = "asset_group";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String OBJECT_ID = "object_id";
	public static final String NAME = "name";
}
