/*
 * Stand-in for Google Play services' maps (renderer not available here): CameraUpdateFactory.
 * Each update really moves the camera stored in GoogleMap. Zoom results are clamped to the map's
 * min and max zoom levels.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /** World width in dp at zoom 0. */
    private static final double TILE_DP = 256.0;

    private CameraUpdateFactory() {
    }

    /** New target; zoom, tilt and bearing kept. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((c, map) ->
                new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    /** New target and zoom; tilt and bearing kept. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((c, map) ->
                new CameraPosition(latLng, clamp(map, zoom), c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((c, map) -> cameraPosition);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((c, map) ->
                new CameraPosition(c.target, clamp(map, zoom), c.tilt, c.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((c, map) ->
                new CameraPosition(c.target, clamp(map, c.zoom + 1), c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, map) ->
                new CameraPosition(c.target, clamp(map, c.zoom - 1), c.tilt, c.bearing));
    }

    /**
     * Centres on the bounds and picks the largest zoom at which the whole box, less padding px on
     * each side, fits the map view (Web Mercator, 256 dp world at zoom 0). Tilt and bearing go to
     * 0. The real map throws IllegalStateException before layout; here an unmeasured view falls
     * back to the screen size instead.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((c, map) -> {
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            View view = map.view;
            int widthPx = view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
            int heightPx = view != null && view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
            float density = dm.density > 0 ? dm.density : 1f;
            double widthDp = Math.max(1, widthPx - 2 * padding) / density;
            double heightDp = Math.max(1, heightPx - 2 * padding) / density;

            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double latFraction = (mercatorY(bounds.northeast.latitude)
                    - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoomLng = lngSpan > 0
                    ? log2(widthDp * 360.0 / (TILE_DP * lngSpan)) : Double.MAX_VALUE;
            double zoomLat = latFraction > 0
                    ? log2(heightDp / (TILE_DP * latFraction)) : Double.MAX_VALUE;
            float zoom = clamp(map, (float) Math.min(Math.min(zoomLng, zoomLat),
                    map.getMaxZoomLevel()));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clamp(GoogleMap map, float zoom) {
        return Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
    }
}
