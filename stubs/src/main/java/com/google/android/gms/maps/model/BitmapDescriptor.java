/*
 * Stand-in for Google Play services' maps (renderer not available here): BitmapDescriptor.
 * It just holds the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only (the real descriptor is opaque): the bitmap given to the factory. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
