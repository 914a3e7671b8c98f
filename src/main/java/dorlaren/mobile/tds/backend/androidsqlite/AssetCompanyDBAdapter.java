/*
 * Holds the SQLite table and column names for asset_company, whose rows pair a company location id
 * with an asset id.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class AssetCompanyDBAdapter {

	public static final String DATABASE_TABLE = "asset_company";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String ASSET_ID = "asset_id";
}
