/*
 * Names the valid_user table and its columns. They are scoped by company location id and hold user
 * identifiers, names, a latitude/longitude bounding range, company and location names, a timezone
 * id and a password column.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class ValidUserDBAdapter {

	public static final String DATABASE_TABLE = "valid_user";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String USER_ID = "user_id";
	public static final String OBJECT_ID = "object_id";
	public static final String NAME = "name";
	public static final String ENCRYPTED_USER_ID = "encrypted_user_id";
	/**
	 * The four min/max latitude and longitude columns together describe a rectangular range of
	 * coordinates.
	 */
	public static final String MIN_LATITUDE = "min_latitude";
	public static final String MAX_LATITUDE = "max_latitude";
	public static final String MIN_LONGITUDE = "min_longitude";
	public static final String MAX_LONGITUDE = "max_longitude";
	public static final String COMPANY_NAME = "company_name";
	public static final String TIMEZONE_ID = "timezone_id";
	public static final String LOCATION_NAME = "location_name";
	public static final String PASSWORD = "password";
}
