// Stand-in for Google Play services' Polyline: a line on the stand-in GoogleMap, its points and
// settings in public fields; remove() takes it off the map's polylines list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    public List<LatLng> points;
    public final float width;
    public final int color;
    public final boolean geodesic;
    public boolean removed;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        removed = true;
        map.polylines.remove(this);
    }
}
