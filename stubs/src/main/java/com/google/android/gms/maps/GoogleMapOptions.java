/*
 * Stand-in for Google Play services' maps (renderer not available here): GoogleMapOptions.
 * Only the setters the app calls and their getters. Unset Boolean options read as null.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private Boolean compassEnabled;
    private Boolean zoomControlsEnabled;
    private Boolean mapToolbarEnabled;
    private CameraPosition camera;
    private int mapType = -1;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public Boolean getCompassEnabled() {
        return compassEnabled;
    }

    public Boolean getZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public Boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    /** -1 when never set. */
    public int getMapType() {
        return mapType;
    }
}
