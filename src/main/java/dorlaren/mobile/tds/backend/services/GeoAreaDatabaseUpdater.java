/*
 * Replaces the stored geo areas of one company location with a supplied list, for running as a
 * Runnable: the constructor captures the location id and list, and run opens the shared database,
 * deletes the old areas, saves each new one, then records the refresh time.
 */
package dorlaren.mobile.tds.backend.services;

import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.domain.GeoArea;

public class GeoAreaDatabaseUpdater implements Runnable {

	/** The company location id. */
	private Long companyLocationId;

	private List<GeoArea> geoAreas;


	/**
	 * The Constructor.
	 *
	 * @param companyLocationId the company location id
	 * @param geoAreas the geo areas
	 */
	public GeoAreaDatabaseUpdater(Long companyLocationId, List<GeoArea> geoAreas) {
		this.companyLocationId = companyLocationId;
		this.geoAreas = geoAreas;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		DBAdapter dbAdapter = MyApp.getDB();
		dbAdapter.open();
		// Deleting first makes the list a full replacement rather than an addition; a null id
		// fails here when unboxed.
		dbAdapter.deleteGeoAreasForCompanyLocation(companyLocationId.intValue());
		Iterator<GeoArea> geoAreaIterator = geoAreas.iterator();
		while(geoAreaIterator.hasNext()) {
			GeoArea ga = geoAreaIterator.next();
			dbAdapter.saveGeoArea(ga);
		}
		dbAdapter.setDataDate(companyLocationId, "geo_area", System.currentTimeMillis());

	}
}
