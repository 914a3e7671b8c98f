/*
 * Callback asked to open a popup for a chosen vehicle.
 */
package dorlaren.mobile.tds.map;

import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;

public interface AssetLocationListener {
    public void initiateAssetPopupWindow(MapDisplayVehicle marker);
}
