/*
 * Keeps a local SQLite copy of fleet data (assets and the company locations they belong to,
 * geographic areas with their boundary points, alert monitor summaries, asset groups and one
 * signed-in user), plus the last load time per data type. Callers must call open() once before any
 * query or save, since every method works through the shared static database handle it sets. Save
 * methods turn domain objects into ContentValues, and get methods read rows back through cursor
 * helpers that rebuild the objects. Latitude, longitude, speed and course are stored as scaled
 * integers and divided back on read. Monitor rows are grouped and then sorted by priority as they
 * are read.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.GeoArea;
import dorlaren.mobile.tds.backend.domain.GeoAreaPoint;
import dorlaren.mobile.tds.backend.shared.AssetGroup;
import dorlaren.mobile.tds.backend.shared.HomeViewModel;
import dorlaren.mobile.tds.backend.shared.TDSMonitor;
import dorlaren.mobile.tds.backend.shared.TDSMonitorGroup;
import dorlaren.mobile.tds.backend.shared.TDSMonitorSummary;
import dorlaren.mobile.tds.backend.shared.ValidUser;

public class DBAdapter extends SQLiteOpenHelper {

	/**
	 * Shared by every DBAdapter instance and set only once by open(), so later adapters reuse the
	 * first connection; until open() runs it is null and any query throws NullPointerException.
	 */
	private static SQLiteDatabase mDb;
	
	public static final String DATABASE_NAME = "androidtds.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds every
	 * table.
	 */
	public static final int DATABASE_VERSION = 2;
	
	/**
	 * lat and lon hold degrees times 10000, and speed and course hold values times 10, as whole
	 * numbers; saveAsset scales them up and populateAssetFromPositionedCursor divides them back.
	 */
	public static final String CREATE_TABLE_ASSET = "CREATE TABLE asset " +
			   "("+
			   "asset_id INTEGER PRIMARY KEY ASC, "+
			   "name TEXT, "+
			   "address TEXT, "+
			   "city TEXT, "+
			   "state TEXT, "+
			   "geo_area TEXT, "+
			   "network_id TEXT, "+
			   "loc_timestamp_seconds INTEGER, "+
			   "loc_timestamp_formatted TEXT, "+
			   "last_comm_seconds INTEGER, "+
			   "last_comm_formatted TEXT, "+
			   "motion_state TEXT, "+
			   "motion_state_seconds INTEGER, "+
			   "idling_seconds INTEGER, "+
			   "route_name TEXT, "+
			   "run_name TEXT, "+
			   "trip_code TEXT, "+
			   "signed_in_driver_name TEXT, "+
			   "dispatched_driver_name TEXT, "+
			   "lat INTEGER, "+
			   "lon INTEGER, "+
			   "speed INTEGER, "+
			   "course INTEGER, "+
			   "daily_summary_feet_traveled INTEGER, "+
			   "daily_summary_stops INTEGER, "+
			   "daily_summary_idling_seconds INTEGER, "+
			   "daily_summary_traveling_seconds INTEGER, "+
			   "daily_summary_open_alerts INTEGER, "+
			   "daily_summary_total_alerts INTEGER"+
			   ");";
	
	/**
	 * Links assets to company locations many-to-many; the composite key lets one asset belong to
	 * several locations, and deleteAsset removes the asset row only once its last link is gone.
	 */
	public static final String CREATE_TABLE_ASSET_COMPANY = 
			  "CREATE TABLE asset_company "+
			  "(company_location_id INTEGER, "+
			  "asset_id INTEGER, "+
			  " "+
			  "PRIMARY KEY ( company_location_id, asset_id)"+
			  "); ";
	
	/**
	 * Holds one last-load time per company location and data type, because the composite key makes
	 * setDataDate's replace overwrite an older row for the same pair.
	 */
	public static final String CREATE_TABLE_DATA_DATE_COMPANY = 
			   "CREATE TABLE data_date_company "+
			  "(company_location_id  INTEGER, "+
			  "data_type TEXT, "+
			  "max_comm_millis INTEGER, "+
			  "PRIMARY KEY ( company_location_id, data_type)"+
			  ");";
	
	public static final String CREATE_TABLE_GEO_AREA = 
			   "CREATE TABLE geo_area "+
			   "(company_location_id INTEGER, "+
			   "geoarea_id INTEGER, "+
			   "name TEXT, "+
			   "description TEXT, "+
			   "fill_color TEXT, "+
			   "fill_opacity REAL, "+
			   "area_type TEXT, "+
			   "category_id INTEGER, "+
			   "hidden TEXT, "+
			   "speed TEXT, "+
			   " "+
			   "PRIMARY KEY ( company_location_id, geoarea_id)"+
			   "); ";
	
	public static final String CREATE_TABLE_GEO_AREA_POINT = 
			   "CREATE TABLE geo_area_point "+
			   "(company_location_id INTEGER, "+
			   "geoarea_id INTEGER, "+
			   "sequence INTEGER, "+
			   "lat INTEGER, "+
			   "lon INTEGER, "+
			   " "+
			   "PRIMARY KEY ( company_location_id, geoarea_id, sequence)"+
			   "); ";
	
	/**
	 * No saver supplies pkey, so SQLite assigns a new rowid on each insert and rows build up until
	 * they are deleted by company location.
	 */
	public static final String CREATE_TABLE_ASSET_MONITOR_SUMMARY = 
			  "CREATE TABLE asset_monitor_summary "+
			  "( pkey INTEGER PRIMARY KEY, "+
			  "company_location_id INTEGER, "+
			  "asset_name TEXT, "+
			  "driver_name TEXT, "+
			  "group_name TEXT, "+
			  "event_date TEXT, "+
			  "next_check TEXT, "+
			  "message TEXT, "+
			  "priority TEXT "+
			  "); ";
	
	/**
	 * Holds at most the single row with object_id 1 that saveValidUser writes; password holds the
	 * Base64 PBKDF2 hash, never the plain text.
	 */
	public static final String CREATE_TABLE_VALID_USER = 
			  "CREATE TABLE valid_user "+
			  "( object_id INTEGER PRIMARY KEY ASC, "+
			  "user_id TEXT, "+
			  "password TEXT, "+
			  "name TEXT, "+
			  "company_name TEXT, "+
			  "location_name TEXT, "+
			  "company_location_id INTEGER, "+
			  "encrypted_user_id TEXT, "+
			  "timezone_id TEXT, "+
			  "min_latitude REAL, "+
			  "min_longitude REAL, "+
			  "max_latitude REAL, "+
			  "max_longitude REAL "+
			  "); ";
	
	public static final String CREATE_TABLE_ASSET_GROUP = 
			 "CREATE TABLE asset_group "+
			 "( object_id INTEGER PRIMARY KEY ASC, "+
			 "name TEXT, "+
			 "company_location_id INTEGER "+
			 "); ";
	
	public DBAdapter(Context context)
	{						 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);							
	}
	
	/**
	 * Runs only when the database file does not exist yet, creating all eight tables in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{						
		db.execSQL(CREATE_TABLE_ASSET);
		db.execSQL(CREATE_TABLE_ASSET_COMPANY);
		db.execSQL(CREATE_TABLE_DATA_DATE_COMPANY);
		db.execSQL(CREATE_TABLE_GEO_AREA);
		db.execSQL(CREATE_TABLE_GEO_AREA_POINT);
		db.execSQL(CREATE_TABLE_ASSET_MONITOR_SUMMARY);
		db.execSQL(CREATE_TABLE_VALID_USER);
		db.execSQL(CREATE_TABLE_ASSET_GROUP);
	}
	/**
	 * Every table is dropped whatever the old and new versions are, so all cached data and the
	 * stored user are lost on an upgrade and must be loaded again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS asset");
		db.execSQL("DROP TABLE IF EXISTS asset_company");
		db.execSQL("DROP TABLE IF EXISTS data_date_company");
		db.execSQL("DROP TABLE IF EXISTS geo_area");
		db.execSQL("DROP TABLE IF EXISTS geo_area_point");
		db.execSQL("DROP TABLE IF EXISTS asset_monitor_summary");
		db.execSQL("DROP TABLE IF EXISTS valid_user");
		db.execSQL("DROP TABLE IF EXISTS asset_group");
		// Recreate new database:
		onCreate(db);
	}
	
	/**
	 * Synchronized so that two threads opening at the same time cannot both set the shared handle;
	 * later calls find it already set and just return this adapter.
	 */
	public synchronized DBAdapter open() throws SQLException {
        if(mDb == null)
            mDb = getWritableDatabase();
        return this;
    }
	
	
	
	/**
	 * Groups come back sorted by name, with an empty array when the location has none.
	 */
	public AssetGroup[] getAssetGroups(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select object_id, name from asset_group where company_location_id = ? order by name asc", new String[]{companyLocationId.toString()});
		return createAssetGroupArrayFromCursor(cursor, companyLocationId);
	}
	
	/**
	 * The array is sized from the row count before iteration, so every slot is filled by the time
	 * the cursor is exhausted.
	 */
	private AssetGroup[] createAssetGroupArrayFromCursor(Cursor cursor, Long companyLocationId)
	{
		AssetGroup[] array = new AssetGroup[cursor.getCount()];
		
		int x = 0;
		while(cursor.moveToNext())
		{
			array[x] = new AssetGroup();
			array[x].setObjectId(cursor.getLong(0));
			array[x].setName(cursor.getString(1));
			x++;
		}
		cursor.close();
		return array;
	}
	
	/**
	 * CONFLICT_IGNORE keeps the existing row when object_id is already present, so a renamed group
	 * keeps its old name unless deleteAssetGroupsForCompanyLocation runs first.
	 */
	public void saveAssetGroup(AssetGroup assetGroup, long companyLocationId)
	{		
		ContentValues values = new ContentValues();
		values.put("object_id", assetGroup.getObjectId());
		values.put("name",assetGroup.getName());
		values.put("company_location_id", companyLocationId);
		mDb.insertWithOnConflict("asset_group", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public void deleteAssetGroupsForCompanyLocation(Long companyLocationId)
	{
		mDb.delete("asset_group", "company_location_id = ?", new String[] { companyLocationId.toString() });
	}
	
	/**
	 * Only assets linked to the location through asset_company are returned, ordered by name; the
	 * column order must match what populateAssetFromPositionedCursor reads by index.
	 */
	public Asset[] getAssets(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select a.asset_id, a.name, a.address, a.city, a.state, a.geo_area, a.network_id, "+
										"       a.route_name, a.run_name, a.trip_code, a.signed_in_driver_name, a.dispatched_driver_name, "+
										"       a.loc_timestamp_formatted, a.lat, a.lon, a.speed, a.course, a.loc_timestamp_seconds, "+
										"       a.last_comm_seconds, a.last_comm_formatted, a.motion_state, a.motion_state_seconds, "+
										"       a.idling_seconds, a.daily_summary_feet_traveled, a.daily_summary_stops, "+
										"       a.daily_summary_idling_seconds, a.daily_summary_traveling_seconds, "+
										"       a.daily_summary_total_alerts, a.daily_summary_open_alerts "+
										" from asset a "+
										" inner join asset_company b on b.asset_id = a.asset_id "+
										" where b.company_location_id = ? "+
										" order by a.name asc",									
									new String[]{companyLocationId.toString()});
		
		return createAssetArrayFromCursor(cursor, companyLocationId);
	}
	
	/**
	 * Runs the same query as getAssets but returns a List rather than an array.
	 */
	public List<Asset> getAssetMonitoringAssetsForCompany(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select a.asset_id, a.name, a.address, a.city, a.state, a.geo_area, a.network_id, "+
										"       a.route_name, a.run_name, a.trip_code, a.signed_in_driver_name, a.dispatched_driver_name, "+
										"       a.loc_timestamp_formatted, a.lat, a.lon, a.speed, a.course, a.loc_timestamp_seconds, "+
										"       a.last_comm_seconds, a.last_comm_formatted, a.motion_state, a.motion_state_seconds, "+
										"       a.idling_seconds, a.daily_summary_feet_traveled, a.daily_summary_stops, "+
										"       a.daily_summary_idling_seconds, a.daily_summary_traveling_seconds, "+
										"       a.daily_summary_total_alerts, a.daily_summary_open_alerts "+
										" from asset a "+
										" inner join asset_company b on b.asset_id = a.asset_id "+
										" where b.company_location_id = ? "+
										" order by a.name asc",									
									new String[]{companyLocationId.toString()});
		
		return createAssetListFromCursor(cursor, companyLocationId);
	}
	
	/**
	 * Unlike the other asset queries, rows with no name or no location timestamp are left out, so
	 * every asset returned has location values set.
	 */
	public List<Asset> getMapDisplayableAssetsForCompany(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select a.asset_id, a.name, a.address, a.city, a.state, a.geo_area, a.network_id, "+
										"       a.route_name, a.run_name, a.trip_code, a.signed_in_driver_name, a.dispatched_driver_name, "+
										"       a.loc_timestamp_formatted, a.lat, a.lon, a.speed, a.course, a.loc_timestamp_seconds, "+
										"       a.last_comm_seconds, a.last_comm_formatted, a.motion_state, a.motion_state_seconds, "+
										"       a.idling_seconds, a.daily_summary_feet_traveled, a.daily_summary_stops, "+
										"       a.daily_summary_idling_seconds, a.daily_summary_traveling_seconds, "+
										"       a.daily_summary_total_alerts, a.daily_summary_open_alerts "+
										" from asset a "+
										" inner join asset_company b on b.asset_id = a.asset_id "+
										" where b.company_location_id = ? "+
										" and a.name is not null "+
										" and a.loc_timestamp_formatted is not null "+
										" order by a.name asc",									
									new String[]{companyLocationId.toString()});
		
		return createAssetListFromCursor(cursor, companyLocationId);
	}
	
	/**
	 * Each asset gets the location id it was queried for, because the query does not select it,
	 * and then its columns are filled from the current cursor row.
	 */
	private Asset[] createAssetArrayFromCursor(Cursor cursor, Long companyLocationId)
	{
		Asset[] array = new Asset[cursor.getCount()];
		
		int x = 0;
		while(cursor.moveToNext())
		{
			array[x] = new Asset();
			array[x].setCompanyLocationId(companyLocationId);
			populateAssetFromPositionedCursor(array[x], cursor);
			x++;
		}
		cursor.close();
		return array;
	}
	
	/**
	 * The list is added to before it is populated, which is harmless because population never
	 * fails partway for a row that moveToNext reached.
	 */
	private List<Asset> createAssetListFromCursor(Cursor cursor, Long companyLocationId)
	{
		List<Asset> list = new ArrayList<Asset>(cursor.getCount());
				
		while(cursor.moveToNext())
		{
			Asset asset = new Asset();
			list.add(asset);
			asset.setCompanyLocationId(companyLocationId);
			populateAssetFromPositionedCursor(asset, cursor);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Reads by fixed column index, so the select lists in the asset queries must keep exactly this
	 * order of 29 columns; setters are skipped for null columns, which leaves the Asset's own
	 * defaults in place.
	 */
	private void populateAssetFromPositionedCursor(Asset asset, Cursor cursor)
	{
			asset.setAssetId(cursor.getInt(0));
			asset.setAssetName(cursor.getString(1));
			if(!cursor.isNull(2))
				asset.setAddress(cursor.getString(2));
			if(!cursor.isNull(3))
				asset.setCity(cursor.getString(3));
			if(!cursor.isNull(4))
				asset.setState(cursor.getString(4));
			if(!cursor.isNull(5))
				asset.setGeoArea(cursor.getString(5));
			if(!cursor.isNull(6))
				asset.setNetworkId(cursor.getString(6));
			
			if(!cursor.isNull(7))
				asset.setRouteName(cursor.getString(7));
			if(!cursor.isNull(8))
				asset.setRunName(cursor.getString(8));
			if(!cursor.isNull(9))
				asset.setTripCode(cursor.getString(9));
			if(!cursor.isNull(10))
				asset.setSignedInDriverName(cursor.getString(10));
			if(!cursor.isNull(11))
				asset.setDispatchedDriverName(cursor.getString(11));
			
			// Columns 13 to 17 are read only when the formatted location timestamp is present;
			// they are treated as one block and undone from their scaling, so a stored lat of
			// 451234 reads back as 45.1234.
			if(!cursor.isNull(12))
			{
				asset.setLocTimestampFormatted(cursor.getString(12));
				asset.setLat(cursor.getDouble(13) / 10000.0);
				asset.setLon(cursor.getDouble(14) / 10000.0);
				asset.setSpeed(cursor.getDouble(15) / 10.0);
				asset.setCourse(cursor.getDouble(16) / 10.0);
				asset.setLocTimestampSeconds(cursor.getInt(17));					
			}
			// The last-communication time and its formatted text are read together, keyed on the
			// seconds column being non-null.
			if(!cursor.isNull(18))
			{
				asset.setLastCommSeconds(cursor.getInt(18));
				asset.setLastCommFormatted(cursor.getString(19));
			}
			if(!cursor.isNull(20))
				asset.setMotionState(cursor.getInt(20));
			if(!cursor.isNull(21))
				asset.setMotionStateSeconds(cursor.getInt(21));
			if(!cursor.isNull(22))
				asset.setIdlingSeconds(cursor.getInt(22));
			
			if(!cursor.isNull(23))
				asset.setDailySummaryFeetTraveled(cursor.getInt(23));
			if(!cursor.isNull(24))
				asset.setDailySummaryStops(cursor.getInt(24));
			if(!cursor.isNull(25))
				asset.setDailySummaryIdlingSeconds(cursor.getInt(25));
			if(!cursor.isNull(26))
				asset.setDailySummaryTravelingSeconds(cursor.getInt(26));
			if(!cursor.isNull(27))
				asset.setDailySummaryTotalAlerts(cursor.getInt(27));
			if(!cursor.isNull(28))
				asset.setDailySummaryOpenAlerts(cursor.getInt(28));
					
	}
	
	/**
	 * Writes an update by asset_id first, so an existing row keeps its key and only its columns
	 * change; an insert happens only when nothing matched.
	 */
	public void saveAsset(Asset asset)
	{
			
		
		ContentValues values = new ContentValues();
		values.put("name",asset.getAssetName());
		values.put("address", asset.getAddress());
		values.put("city", asset.getCity());
		values.put("state", asset.getState());
		values.put("geo_area", asset.getGeoArea());
		values.put("network_id", asset.getNetworkId());
		values.put("route_name", asset.getRouteName());
		values.put("run_name", asset.getRunName());
		values.put("trip_code", asset.getTripCode());
		values.put("signed_in_driver_name", asset.getSignedInDriverName());
		values.put("dispatched_driver_name", asset.getDispatchedDriverName());
		// The cast truncates toward zero, so 45.12349 becomes 451234 and reads back as 45.1234,
		// and -122.45678 becomes -1224567; anything past four decimal places for position, or one
		// decimal place for speed and course, is lost.
		values.put("lat", (int) (asset.getLat()  * 10000.0));
		values.put("lon", (int) (asset.getLon() * 10000.0));
		values.put("speed", (int) (asset.getSpeed() * 10.0));
		values.put("course", (int) (asset.getCourse() * 10.0));
		values.put("loc_timestamp_formatted", asset.getLocTimestampFormatted());
		values.put("loc_timestamp_seconds", asset.getLocTimestampSeconds());
		values.put("last_comm_formatted", asset.getLastCommFormatted());
		values.put("last_comm_seconds", asset.getLastCommSeconds());
		values.put("motion_state", asset.getMotionState());
		values.put("motion_state_seconds", asset.getMotionStateSeconds());
		values.put("idling_seconds", asset.getIdlingSeconds());
		values.put("daily_summary_feet_traveled", asset.getDailySummaryFeetTraveled());
		values.put("daily_summary_idling_seconds", asset.getDailySummaryIdlingSeconds());
		values.put("daily_summary_open_alerts", asset.getDailySummaryOpenAlerts());
		values.put("daily_summary_stops", asset.getDailySummaryStops());
		values.put("daily_summary_total_alerts", asset.getDailySummaryTotalAlerts());
		values.put("daily_summary_traveling_seconds", asset.getDailySummaryTravelingSeconds());
		// The update returns how many rows matched asset_id; a result of 0 means the asset is new
		// to the table.
		int updates = mDb.update("asset", values, "asset_id = ? ", 
				new String[]{String.valueOf(asset.getAssetId())});
		
		if ( updates == 0 )
		{  
			// asset_id is added only for the insert, because the update matches it in its where
			// clause instead of setting it.
			values.put("asset_id", asset.getAssetId());
			
			mDb.insertWithOnConflict("asset", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		
		// The company link is written whether or not the asset row already existed, and
		// CONFLICT_IGNORE makes repeated saves for the same pair a no-op.
		ContentValues assetCompanyValues = new ContentValues();
		assetCompanyValues.put("asset_id", asset.getAssetId());
		assetCompanyValues.put("company_location_id", asset.getCompanyLocationId());
		mDb.insertWithOnConflict("asset_company", null, assetCompanyValues, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public void deleteAsset(Asset asset)
	{
		ContentValues values = new ContentValues();
		values.put("asset_id", asset.getAssetId());
		values.put("company_location_id", asset.getCompanyLocationId());
		
		// Only this asset's link to its own company location is removed first, so links to other
		// locations survive.
		mDb.delete("asset_company", "asset_id = ? and company_location_id = ? ", new String[] { String.valueOf(asset.getAssetId()), String.valueOf(asset.getCompanyLocationId()) } );		
		
		//delete asset entry if this is the last company-location binding
		Cursor cursor = mDb.rawQuery("select count(*) from asset_company where asset_id = '"+String.valueOf(asset.getAssetId())+"'", null);
		cursor.moveToFirst();
		int assetCoRecordCount = cursor.getInt(0);
		cursor.close();
		
		// Counting the remaining links after the delete means the shared asset row is kept for as
		// long as any location still refers to it.
		if(assetCoRecordCount == 0)
			mDb.delete("asset", "asset_id = ? ", new String[] { String.valueOf(asset.getAssetId()) } );
					 
	}
	
	/**
	 * Returns an open cursor over asset_id and company_location_id pairs; the caller must close
	 * it.
	 */
	public Cursor getAssetsForCompanyLocation(Integer companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select a.asset_id, b.company_location_id "+
									" from asset a "+
									" inner join asset_company b on b.asset_id = a.asset_id "+
									" where b.company_location_id = ? ",									
								new String[]{companyLocationId.toString()});
		
		return cursor;		
	}	
	
	/**
	 * Array and List versions share one geo area query, and both fill in each area's points with a
	 * second query per area.
	 */
	public GeoArea[] getGeoAreaArray(Long companyLocationId)
	{
		Cursor cursor = getGeoAreasForCompanyLocation(companyLocationId);			
		return createGeoAreaArrayFromCursor(cursor, companyLocationId);
	}
	
	public List<GeoArea> getGeoAreaList(Long companyLocationId)
	{
		Cursor cursor = getGeoAreasForCompanyLocation(companyLocationId);			
		return createGeoAreaListFromCursor(cursor, companyLocationId);
	}
	
	/**
	 * The select must return geoarea_id, name, fill_color, fill_opacity and category_id in that
	 * order, because they are read by index here.
	 */
	private GeoArea[] createGeoAreaArrayFromCursor(Cursor cursor, Long companyLocationId)
	{
		GeoArea[] array = new GeoArea[cursor.getCount()];
		
		int x = 0;
		while(cursor.moveToNext())
		{
			array[x] = new GeoArea();
			int geoAreaId = cursor.getInt(0);
			array[x].setGeoAreaId(geoAreaId);
			array[x].setCompanyLocationId(companyLocationId);
			array[x].setName(cursor.getString(1));
			array[x].setFillColor(cursor.getString(2));
			array[x].setFillOpacity(cursor.getDouble(3));
			array[x].setCategoryId(cursor.getLong(4));
			// Runs a separate point query for each area inside the outer cursor loop; the nested
			// cursor is closed by createGeoAreaPointListFromCursor before the next area is read.
			array[x].setPoints(createGeoAreaPointListFromCursor(getGeoAreaPointsForGeoArea(geoAreaId)));
			x++;
		}
		cursor.close();
		return array;
	}
	
	private List<GeoArea> createGeoAreaListFromCursor(Cursor cursor, Long companyLocationId)
	{
		List<GeoArea> list = new ArrayList<GeoArea>(cursor.getCount());
		
		while(cursor.moveToNext())
		{
			GeoArea geoArea = new GeoArea();
			list.add(geoArea);
			geoArea.setGeoAreaId(cursor.getInt(0));
			geoArea.setCompanyLocationId(companyLocationId);
			geoArea.setName(cursor.getString(1));
			geoArea.setFillColor(cursor.getString(2));
			geoArea.setFillOpacity(cursor.getDouble(3));
			geoArea.setCategoryId(cursor.getLong(4));
			geoArea.setPoints(createGeoAreaPointListFromCursor(getGeoAreaPointsForGeoArea(geoArea.getGeoAreaId())));
			
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Expects the column order of getGeoAreaPointsForGeoArea and closes the cursor it is given, so
	 * callers must not reuse it.
	 */
	private List<GeoAreaPoint> createGeoAreaPointListFromCursor(Cursor cursor)
	{
		List<GeoAreaPoint> list = new ArrayList<GeoAreaPoint>(cursor.getCount());
		
		while(cursor.moveToNext())
			list.add(new GeoAreaPoint(cursor.getInt(1) / 10000.0, cursor.getInt(2) / 10000.0, cursor.getInt(0), cursor.getInt(3)));
		
		cursor.close();
		return list;
	}
	
	/**
	 * Returns an open cursor ordered by name; the caller owns it and must close it.
	 */
	public Cursor getGeoAreasForCompanyLocation(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select geoarea_id, name, fill_color, fill_opacity, category_id from geo_area where company_location_id = ? order by name asc ",									
								new String[]{companyLocationId.toString()});
		
		return cursor;		
	}	
	
	/**
	 * Filters on geoarea_id alone and orders by sequence, so the points form the area outline in
	 * drawing order; the caller closes the cursor.
	 */
	public Cursor getGeoAreaPointsForGeoArea(Integer geoAreaId)
	{
		Cursor cursor = mDb.rawQuery("select geoarea_id, lat, lon, sequence from geo_area_point where geoarea_id = ?  order by sequence asc",									
				new String[]{geoAreaId.toString()});

		return cursor;		
	}	
	
	/**
	 * CONFLICT_REPLACE on the (company_location_id, data_type) key turns this into an upsert, so
	 * the latest call wins for each pair.
	 */
	public void setDataDate(Long companyLocationId, String dataDateType, Long maxCommMillis)
	{
		ContentValues values = new ContentValues();
		values.put("company_location_id",companyLocationId);
		values.put("data_type",dataDateType);
		values.put("max_comm_millis",maxCommMillis);
		
		mDb.insertWithOnConflict("data_date_company", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Both tables are cleared for the location so that no points are left behind for areas that no
	 * longer exist.
	 */
	public void deleteGeoAreasForCompanyLocation(Integer companyLocationId)
	{
		mDb.delete("geo_area", "company_location_id = ?", new String[] { companyLocationId.toString() });
		mDb.delete("geo_area_point", "company_location_id = ?", new String[] { companyLocationId.toString() });
	}
	
	/**
	 * The area row is replaced by its composite key and each point is replaced by (location, area,
	 * sequence); points whose sequence is absent from the new list stay unless the location's
	 * areas are deleted first.
	 */
	public void saveGeoArea(GeoArea geoArea)
	{		
		ContentValues values = new ContentValues();
		values.put("company_location_id", geoArea.getCompanyLocationId());
		values.put("geoarea_id", geoArea.getGeoAreaId());
		values.put("name", geoArea.getName());
		values.put("description", geoArea.getDescription());
		values.put("fill_color", geoArea.getFillColor());
		values.put("fill_opacity", geoArea.getFillOpacity());
		values.put("area_type", geoArea.getAreaType());
		values.put("category_id", geoArea.getCategoryId());
		// The boolean is kept as the text "Y" or "N" because the hidden column is TEXT.
		values.put("hidden", geoArea.isHide() ? "Y" : "N" );
		values.put("speed", geoArea.getSpeed());		
		
		mDb.insertWithOnConflict("geo_area", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			
		for(GeoAreaPoint point : geoArea.getPoints())
		{
			ContentValues pointValues = new ContentValues();
			pointValues.put("company_location_id", geoArea.getCompanyLocationId());
			pointValues.put("geoarea_id", geoArea.getGeoAreaId());
			pointValues.put("sequence", point.getSequence());
			pointValues.put("lat", (int) (point.getLat() * 10000.0));
			pointValues.put("lon", (int) (point.getLon() * 10000.0));
			
			mDb.insertWithOnConflict("geo_area_point", null, pointValues, SQLiteDatabase.CONFLICT_REPLACE);
		}		
	}
	
	/**
	 * Returns 0 when no load has been recorded for this location and type, which callers can treat
	 * as never loaded; the other getLastLoadMillis methods work the same way for their own data
	 * types.
	 */
	public long getLastLoadMillisForGeoAreas(Long companyLocationId)
	{ 
		Cursor cursor = mDb.rawQuery("select max_comm_millis from data_date_company where data_type = 'geo_area' and company_location_id = ?",new String[]{companyLocationId.toString()});
		long millis = 0;
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			millis = cursor.getLong(0);
		}
		
		cursor.close();
		return millis;
	}
	
	public long getLastLoadMillisForAssetGroups(Long companyLocationId)
	{ 
		Cursor cursor = mDb.rawQuery("select max_comm_millis from data_date_company where data_type = 'asset_group' and company_location_id = ?",new String[]{companyLocationId.toString()});
		long millis = 0;
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			millis = cursor.getLong(0);
		}
		
		cursor.close();
		return millis;
	}
	
	/**
	 * Reads the valid_user load time from the row with company location 1, which clearValidUser
	 * deletes together with the stored user.
	 */
	public long getLastLoadMillisForValidUser()
	{ 
		Cursor cursor = mDb.rawQuery("select max_comm_millis from data_date_company where data_type = 'valid_user' and company_location_id = 1",null);
		long millis = 0;
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			millis = cursor.getLong(0);
		}
		
		cursor.close();
		return millis;
	}
	
	public long getLastLoadMillisForAssets(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select max_comm_millis from data_date_company where data_type = 'asset' and company_location_id = ?",new String[]{companyLocationId.toString()});
		long millis = 0;
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			millis = cursor.getLong(0);
		}
		
		cursor.close();
		return millis;
	}
	
	public long getLastLoadMillisForAlertMonitors(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select max_comm_millis from data_date_company where data_type = 'asset_monitor_summary' and company_location_id = ?",new String[]{companyLocationId.toString()});
		long millis = 0;
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			millis = cursor.getLong(0);
		}
		
		cursor.close();
		return millis;	
	}
	
	public void deleteAssetMonitoringSummariesForCompanyLocation(Long companyLocationId)
	{
		mDb.delete("asset_monitor_summary", "company_location_id = ?", new String[]{companyLocationId.toString()});
	}
	
	/**
	 * Each call inserts a new row because pkey is left for SQLite to assign, so to replace a
	 * location's summaries, delete them with deleteAssetMonitoringSummariesForCompanyLocation
	 * first.
	 */
	public void saveAssetMonitoringSummary(TDSMonitorSummary summary)
	{
		ContentValues values = new ContentValues();
		values.put("company_location_id", summary.getCompanyLocationId());
		values.put("asset_name", summary.getAssetName());
		values.put("driver_name", summary.getDriverName());
		values.put("event_date", summary.getEventDate());
		values.put("group_name", summary.getGroupName());
		values.put("message", summary.getMessage());
		values.put("next_check", summary.getNextCheck());
		values.put("priority", summary.getPriority());
		
		mDb.insertWithOnConflict("asset_monitor_summary", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Reads every summary row for the location and returns them as groups, highest priority first.
	 */
	public List<TDSMonitorGroup> getALertMonitorGroupsForCompany(Long companyLocationId)
	{
		return createAlertMonitorGroupListFromCursor(getAlertMonitorGroupsForCompanyLocation(companyLocationId));		
	}
	
	/**
	 * Groups are built from runs of consecutive rows with the same group_name in the query's
	 * order, so each group takes its name, next check and priority from its first row.
	 */
	private List<TDSMonitorGroup> createAlertMonitorGroupListFromCursor(Cursor cursor)
	{
		List<TDSMonitorGroup> list = new ArrayList<TDSMonitorGroup>(cursor.getCount());
		
		String assetName, driverName, eventDate, message, nextCheck, priority, groupName;
		String lastGroupName = null;
		TDSMonitorGroup shellGroup = null;
		
		while(cursor.moveToNext())
		{
			assetName = cursor.getString(0);
			driverName = cursor.getString(1);
			eventDate = cursor.getString(2);
			groupName = cursor.getString(3);
			message = cursor.getString(4);
			nextCheck = cursor.getString(5);
			priority = cursor.getString(6);
			
			// A new group starts whenever the name differs from the previous row; if a name shows
			// up again after another name, it starts a second group with that same name.
			if(lastGroupName == null || !groupName.equals(lastGroupName))
			{
				//create the beginnings of a new group
				shellGroup = new TDSMonitorGroup();
				shellGroup.setName(groupName);
				shellGroup.setNextCheck(nextCheck);
				// Integer.decode also accepts hex with 0x or # and a leading 0 for octal; text
				// that is not a number throws NumberFormatException and stops the whole read.
				shellGroup.setPriority(Integer.decode(priority));
				list.add(shellGroup);
				lastGroupName = groupName;
			}
			
			//add in the new asset monitor to our target group list
			TDSMonitor assetMonitor = new TDSMonitor();
			assetMonitor.setAssetName(assetName);
			assetMonitor.setPriority(priority);
			assetMonitor.setDriverName(driverName);
			assetMonitor.setEventDate(eventDate);
			assetMonitor.setMessage(message);
			
			// shellGroup is always set here, because the first row has lastGroupName null and so
			// always creates a group.
			shellGroup.getAssetMonitors().add(assetMonitor);							
		}
		cursor.close();
		
		// Comparing rhs to lhs sorts by descending priority; Collections.sort is stable, so groups
		// with equal priority keep the query's order by group name.
		Collections.sort(list, new Comparator<TDSMonitorGroup>(){
			@Override
			public int compare(TDSMonitorGroup lhs,
					TDSMonitorGroup rhs) {
				 return rhs.getPriority().compareTo(lhs.getPriority());
			} });
			
		return list;
	}
		
	/**
	 * Rows are ordered by the priority text and then group_name, which
	 * createAlertMonitorGroupListFromCursor depends on to form its groups; the caller closes the
	 * cursor.
	 */
	public Cursor getAlertMonitorGroupsForCompanyLocation(Long companyLocationId)
	{
		Cursor cursor = mDb.rawQuery("select asset_name, driver_name, event_date, group_name, message, next_check, priority from asset_monitor_summary where company_location_id = ? order by priority, group_name asc  ",									
								new String[]{companyLocationId.toString()});
		
		return cursor;		
	}
	
	/**
	 * Removes the stored user together with its load-time record, so getLastLoadMillisForValidUser
	 * returns 0 afterward.
	 */
	public void clearValidUser()
	{
		mDb.delete("valid_user", null, null);
		mDb.delete("data_date_company", "data_type = ?", new String[]{"valid_user"});
	}
	
	public void saveValidUser(ValidUser validUser)
	{
		ContentValues values = new ContentValues();
		// The fixed key 1 means each save replaces the previous user, so only one user is ever
		// stored.
		values.put("object_id", 1);
		values.put("user_id", validUser.getUserId());
		// The user id is the salt, so the same password gives a different hash for each user, and
		// getValidUser must hash with the same id to match.
		values.put("password", passwordHash(validUser.getUserId(), validUser.getPassword()));
		values.put("name", validUser.getName());
		values.put("company_name", validUser.getCompanyName());
		values.put("location_name", validUser.getLocationName());
		values.put("company_location_id", validUser.getCompanyLocationId());
		values.put("encrypted_user_id", validUser.getEncryptedUserId());
		values.put("timezone_id", validUser.getTimezoneId());	
		// getHomeViewModel must not return null here, or the save throws before anything is
		// written.
		values.put("min_latitude", validUser.getHomeViewModel().getMinLatitude());
		values.put("min_longitude", validUser.getHomeViewModel().getMinLongitude());
		values.put("max_latitude", validUser.getHomeViewModel().getMaxLatitude());
		values.put("max_longitude", validUser.getHomeViewModel().getMaxLongitude());
			
		mDb.insertWithOnConflict("valid_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	/**
	 * Finds the user only when the id matches and the hash of the given password equals the stored
	 * hash; otherwise it returns null.
	 */
	public ValidUser getValidUser(String userId, String password)
	{
		Cursor cursor = mDb.rawQuery("select a.user_id, a.password, a.name, a.company_name, a.location_name, "+
									"a.company_location_id, a.encrypted_user_id, a.timezone_id, "+
									"a.min_latitude, a.min_longitude, a.max_latitude, a.max_longitude "+
									"from valid_user a "+
									"where a.user_id = ? "+
									"and a.password = ? ",															
								new String[]{userId, passwordHash(userId, password)});
		
		ValidUser validUser = createValidUserFromCursor(cursor);
		// Only the password's hash is stored; the user found has the password it was found with.
		if (validUser != null) validUser.setPassword(password);
		return validUser;
	}

	/** The stored form of a password: PBKDF2, salted with the user id. */
	private static String passwordHash(String userId, String password)
	{
		// A 256-bit key is 32 bytes, which Base64 without line breaks writes as 44 characters; any
		// checked failure comes back as an unchecked RuntimeException.
		try {
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(password.toCharArray(), userId.getBytes("UTF-8"), 10000, 256)).getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads only the first row, and returns null when the cursor is empty; the cursor is closed in
	 * both cases.
	 */
	private ValidUser createValidUserFromCursor(Cursor cursor)
	{
		ValidUser validUser = null;
		//look up their saved user/pass
		if(cursor.getCount() > 0)
		{
			cursor.moveToNext();
			validUser = new ValidUser();
			validUser.setUserId(cursor.getString(0));
			// This sets the stored hash, which getValidUser then replaces with the plain password
			// the caller supplied.
			validUser.setPassword(cursor.getString(1));
			validUser.setName(cursor.getString(2));
			validUser.setCompanyName(cursor.getString(3));
			validUser.setLocationName(cursor.getString(4));
			validUser.setCompanyLocationId(cursor.getLong(5));
			validUser.setEncryptedUserId(cursor.getString(6));
			validUser.setTimezoneId(cursor.getString(7));						
			
			// The map bounds are copied into a new HomeViewModel, which also gets the user's
			// company location before reset() is called.
			HomeViewModel homeViewModel = new HomeViewModel();
			validUser.setHomeViewModel(homeViewModel);
			
			homeViewModel.setMinLatitude(cursor.getDouble(8));			
			homeViewModel.setMinLongitude(cursor.getDouble(9));
			homeViewModel.setMaxLatitude(cursor.getDouble(10));
			homeViewModel.setMaxLongitude(cursor.getDouble(11));
			homeViewModel.setCompanyLocationId(validUser.getCompanyLocationId());
			homeViewModel.reset();
		}
		cursor.close();
		return validUser;
	}
}
