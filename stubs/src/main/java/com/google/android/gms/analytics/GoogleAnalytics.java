/*
 * Stand-in for Google Analytics (play-services-analytics), a hosted service that cannot be had
 * here. It hands out trackers that keep their hits in memory and send nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's configuration (res/xml); the stand-in does not read it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
