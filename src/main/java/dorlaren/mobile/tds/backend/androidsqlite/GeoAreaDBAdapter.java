/*
 * Names the geo_area table and its columns for area attributes such as name, description,
 * category, speed, fill color and opacity, area type and a hidden flag.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class GeoAreaDBAdapter {

	public static final String DATABASE_TABLE = "geo_area";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	/**
	 * This column name is the same as the one in GeoAreaPointDBAdapter, so point rows carry the id
	 * of the area they belong to.
	 */
	public static final String GEOAREA_ID = "geoarea_id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String CATEGORY_ID = "category_id";
	public static final String SPEED = "speed";
	public static final String FILL_COLOR = "fill_color";
	public static final String HIDDEN = "hidden";
	public static final String AREA_TYPE = "area_type";
	public static final String FILL_OPACITY = "fill_opacity";
}
