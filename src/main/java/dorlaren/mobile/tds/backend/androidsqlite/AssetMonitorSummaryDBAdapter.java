/*
 * Names the asset_monitor_summary table and its columns. Each row is scoped by company location id
 * and carries asset, group and driver names, a message, a priority and two date columns,
 * event_date and next_check.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class AssetMonitorSummaryDBAdapter {

	public static final String DATABASE_TABLE = "asset_monitor_summary";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String ASSET_NAME = "asset_name";
	public static final String GROUP_NAME = "group_name";
	public static final String DRIVER_NAME = "driver_name";
	public static final String MESSAGE = "message";
	public static final String PRIORITY = "priority";
	public static final String EVENT_DATE = "event_date";
	public static final String NEXT_CHECK = "next_check";
}
