/*
 * Stand-in for Google Play services' maps (renderer not available here): TileProvider.
 * Nothing draws tiles here, so getTile and Tile are left out.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
