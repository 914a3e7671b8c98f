/*
 * Stand-in for the Google Maps Android utility library's heat maps, which draw on Google Play
 * services' maps (renderer not available here): WeightedLatLng.
 */
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;

public class WeightedLatLng {
    private final LatLng latLng;
    private final double intensity;

    public WeightedLatLng(LatLng latLng, double intensity) {
        this.latLng = latLng;
        this.intensity = intensity;
    }

    public double getIntensity() {
        return intensity;
    }

    /** Stand-in only (the real class gives a projected point instead): the given position. */
    public LatLng getLatLng() {
        return latLng;
    }
}
