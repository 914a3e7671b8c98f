/*
 * Declares a playback position over an asset's history list: the offset can be read, set or
 * advanced, checked against the end, and used to fetch the current entry.
 */
package dorlaren.mobile.tds.map;

import java.util.List;

import dorlaren.mobile.tds.backend.shared.AssetHistory;

public interface AssetHistoryLayer {

    public int getCurrentOffset();

    public void setCurrentOffset(int currentOffset);

    public void incrementCurrentOffset();

    public boolean atEndOfHistory();

    public AssetHistory getCurrentAssetHistory();

    public List<AssetHistory> getHistory();

    public void setHistory(List<AssetHistory> history);
}
