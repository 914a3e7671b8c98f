/*
 * Stand-in for Google Play services' maps (renderer not available here): TileOverlay.
 * Made by GoogleMap.addTileOverlay; remove() takes it off the map's list. Equality is identity.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileProvider tileProvider;
    private final boolean visible;

    /** Stand-in only; used by GoogleMap.addTileOverlay. map is the live list of its overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        tileProvider = options.getTileProvider();
        visible = options.isVisible();
    }

    public void remove() {
        map.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    /** Stand-in only (the real overlay does not expose it): the provider it was made with. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
