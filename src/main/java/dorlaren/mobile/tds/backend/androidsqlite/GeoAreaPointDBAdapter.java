/*
 * Names the geo_area_point table. Each row holds a lat/lon point tied to a company location and a
 * geoarea_id, with a sequence column for ordering the points.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class GeoAreaPointDBAdapter {

	public static final String DATABASE_TABLE = "geo_area_point";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String GEOAREA_ID = "geoarea_id";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String SEQUENCE = "sequence";
}
