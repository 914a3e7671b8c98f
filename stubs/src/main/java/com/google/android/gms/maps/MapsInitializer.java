/*
 * Stand-in for Google Play services' maps (renderer not available here): MapsInitializer.
 * Nothing needs initialising; the factories here work at once.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, ConnectionResult.SUCCESS. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
