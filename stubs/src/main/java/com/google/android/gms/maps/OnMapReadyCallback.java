/*
 * Stand-in for Google Play services' maps (renderer not available here): OnMapReadyCallback.
 * Only the members the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
