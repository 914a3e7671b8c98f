package dorlaren.mobile.tds.backend.services;

import java.util.Iterator;
import java.util.List;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.shared.AssetGroup;

/**
 * The Class AssetGroupDatabaseUpdater.
 */
public class AssetGroupDatabaseUpdater implements Runnable {

	/** The company location id. */
	private Long companyLocationId;
	
	/** The asset groups. */
	private List<AssetGroup> assetGroups; 

	/**
	 * The Constructor.
	 *
	 * @param companyLocationId the company location id
	 * @param assetGroups the asset groups
	 */
	public AssetGroupDatabaseUpdater(Long companyLocationId,
			List<AssetGroup> assetGroups) {
		this.companyLocationId = companyLocationId;
		this.assetGroups = assetGroups;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		DBAdapter dbAdapter = MyApp.getDB();
		dbAdapter.open();
		// Replaces rather than merges: every stored group for this location is removed first, so
		// an empty list leaves the location with none.
		dbAdapter.deleteAssetGroupsForCompanyLocation(companyLocationId);
		Iterator<AssetGroup> agIterator = assetGroups.iterator();
		while(agIterator.hasNext()) {
			AssetGroup ag = agIterator.next();
			dbAdapter.saveAssetGroup(ag, companyLocationId);
		}
		// Stamped only after every save returns, so a save that throws leaves the previous date in
		// place.
		dbAdapter.setDataDate(companyLocationId, "asset_group", System.currentTimeMillis());

	}
}
