/*
 * Stand-in for the Google Maps Android utility library's heat maps, which draw on Google Play
 * services' maps (renderer not available here): HeatmapTileProvider. Keeps its points; draws no
 * tiles.
 */
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private final List<WeightedLatLng> data;

    private HeatmapTileProvider(Builder builder) {
        data = builder.data;
    }

    /** Stand-in only (the real provider does not expose its points): the weighted points. */
    public List<WeightedLatLng> getWeightedData() {
        return data;
    }

    public static class Builder {
        private List<WeightedLatLng> data;

        public Builder() {
        }

        /** Throws IllegalArgumentException for an empty collection, as the real one does. */
        public Builder weightedData(Collection<WeightedLatLng> val) {
            if (val.isEmpty()) {
                throw new IllegalArgumentException("No input points.");
            }
            data = Collections.unmodifiableList(new ArrayList<>(val));
            return this;
        }

        public HeatmapTileProvider build() {
            if (data == null) {
                throw new IllegalStateException("No input data: call weightedData before build");
            }
            return new HeatmapTileProvider(this);
        }
    }
}
