/*
 * Stand-in for Google Play services' maps (renderer not available here): CameraUpdate.
 * Made only by CameraUpdateFactory; GoogleMap.moveCamera applies it to the stored camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition applyTo(CameraPosition current, GoogleMap map) {
        return move.apply(current, map);
    }
}
