/*
 * Stand-in for Google Play services' maps (renderer not available here): Polygon.
 * Made by GoogleMap.addPolygon; remove() takes it off the map's list. Equality is identity.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final boolean visible;

    /** Stand-in only; used by GoogleMap.addPolygon. map is the live list of the map's polygons. */
    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        visible = options.isVisible();
    }

    public void remove() {
        map.remove(this);
    }

    /** A copy of the outline. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isVisible() {
        return visible;
    }
}
