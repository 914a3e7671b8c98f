/*
 * Names the table that holds a max_comm_millis value for each company location and data type. The
 * table name, data_date_company, differs from the class name.
 */
package dorlaren.mobile.tds.backend.androidsqlite;

public class DataDateDBAdapter {

	public static final String DATABASE_TABLE = "data_date_company";

	public static final String COMPANY_LOCATION_ID = "company_location_id";
	public static final String DATA_TYPE = "data_type";
	public static final String MAX_COMM_MILLIS = "max_comm_millis";
}
