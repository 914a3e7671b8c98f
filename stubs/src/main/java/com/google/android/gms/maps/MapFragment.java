/*
 * Stand-in for Google Play services' maps (renderer not available here): MapFragment.
 * Its view is an empty FrameLayout. getMapAsync answers on the main looper (posted, never
 * inline) with the one GoogleMap of this fragment, built from the options given to newInstance.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;
    private View mapView;

    public MapFragment() {
    }

    /** The options are kept in a field, so a fragment recreated by the system has defaults. */
    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        if (options != null) {
            fragment.options = options;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        if (map != null) {
            map.view = mapView;
        }
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(options);
            map.view = mapView;
        }
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
