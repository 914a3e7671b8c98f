package dorlaren.mobile.tds.backend.services;

import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.shared.TDSMonitorSummary;

/**
 * The Class TDSMonitorDatabaseUpdater.
 */
public class TDSMonitorDatabaseUpdater implements Runnable {

	/** The company location id. */
	private Long companyLocationId;
	
	/** The tms list. */
	private List<TDSMonitorSummary> tmsList; 

	/**
	 * The Constructor.
	 *
	 * @param companyLocationId the company location id
	 * @param tmsList the tms list
	 */
	public TDSMonitorDatabaseUpdater(Long companyLocationId,
			List<TDSMonitorSummary> tmsList) {
		this.companyLocationId = companyLocationId;
		this.tmsList = tmsList;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		DBAdapter dbAdapter = MyApp.getDB();
		dbAdapter.open();
		// Clears this location's summaries before saving, so rows absent from tmsList do not
		// survive, even when tmsList is empty.
		dbAdapter.deleteAssetMonitoringSummariesForCompanyLocation(companyLocationId);
		Iterator<TDSMonitorSummary> amsIterator = tmsList.iterator();
		while(amsIterator.hasNext()) {
			TDSMonitorSummary ams = amsIterator.next();
			dbAdapter.saveAssetMonitoringSummary(ams);
		}
		// The "asset_monitor_summary" date is set only after all saves return without throwing.
		dbAdapter.setDataDate(companyLocationId, "asset_monitor_summary", System.currentTimeMillis());
	}
}
