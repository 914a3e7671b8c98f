/*
 * Declares a map layer that receives geographic areas to draw.
 */
package dorlaren.mobile.tds.map;

import java.util.List;

import dorlaren.mobile.tds.backend.shared.MapDisplayGeoArea;

public interface GeoAreaLayer {
    public void setGeoAreas(List<MapDisplayGeoArea> areas);
}
