/*
 * Stand-in for Google Play services' maps (renderer not available here): UiSettings.
 * The values start from the GoogleMapOptions the map was made with; an option left unset reads as
 * true, the real default.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled;
    private final boolean zoomControlsEnabled;
    private final boolean mapToolbarEnabled;

    UiSettings(GoogleMapOptions options) {
        compassEnabled = options.getCompassEnabled() == null || options.getCompassEnabled();
        zoomControlsEnabled = options.getZoomControlsEnabled() == null
                || options.getZoomControlsEnabled();
        mapToolbarEnabled = options.getMapToolbarEnabled() == null
                || options.getMapToolbarEnabled();
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
