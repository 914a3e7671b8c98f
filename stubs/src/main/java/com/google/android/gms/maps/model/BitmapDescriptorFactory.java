/*
 * Stand-in for Google Play services' maps (renderer not available here): BitmapDescriptorFactory.
 * Only fromBitmap, the one factory the app calls; the bitmap is kept, not copied.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
