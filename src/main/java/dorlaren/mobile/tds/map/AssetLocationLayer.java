/*
 * Declares a map layer that takes vehicles to display and can be destroyed.
 */
package dorlaren.mobile.tds.map;

import java.util.List;

import dorlaren.mobile.tds.backend.shared.MapDisplayVehicle;

public interface AssetLocationLayer{
	 public void onDestroy();
	 public List<MapDisplayVehicle> setVehicles(List<MapDisplayVehicle> vehicles);
}
