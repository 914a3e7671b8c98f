/*
 * Reconciles the stored assets of one company location with a freshly fetched list. It loads the
 * stored IDs into a SparseArray, saves each named incoming asset, and strikes every incoming ID
 * from that array. Whatever IDs remain are deleted, and the location's asset data date is stamped
 * last.
 */
package dorlaren.mobile.tds.backend.services;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.List;

import dorlaren.mobile.tds.MyApp;
import dorlaren.mobile.tds.backend.androidsqlite.DBAdapter;
import dorlaren.mobile.tds.backend.domain.Asset;

public class AssetDatabaseUpdater implements Runnable {
    private final Long companyLocationId;
    private final List<Asset> assets;

    public AssetDatabaseUpdater(Long companyLocationId, List<Asset> assets) {
        this.companyLocationId = companyLocationId;
        this.assets = assets;
    }

    @Override
    public void run() {
        SparseArray<Asset> assetsInDB = new SparseArray<Asset>(assets.size());
        DBAdapter db = MyApp.getDB();
        // Column 0 is read as the asset ID and column 1 as the company location ID.
        Cursor dbAssets = db.getAssetsForCompanyLocation(companyLocationId.intValue());
        while (dbAssets.moveToNext()) {
            Asset dbAsset = new Asset();
            dbAsset.setAssetId(dbAssets.getInt(0));
            dbAsset.setCompanyLocationId(dbAssets.getInt(1));
            assetsInDB.put(dbAsset.getAssetId(), dbAsset);
        }

        dbAssets.close();

        for(Asset asset : assets) {
            // A nameless incoming asset is not saved but is still struck from the array, so its
            // stored row survives: stored 1, 2, 3 with incoming 1 and nameless 2 saves 1, deletes
            // 3 and keeps 2.
            if(asset.getAssetName() != null) {
                db.saveAsset(asset);
            }

            assetsInDB.remove(asset.getAssetId());
        }

        // assets left over are no longer reported by the server
        if(assetsInDB.size() > 0) {
            for (int i = 0; i < assetsInDB.size(); i++) {
                db.deleteAsset(assetsInDB.valueAt(i));
            }
        }

        db.setDataDate(companyLocationId, "asset", System.currentTimeMillis());
    }
}
