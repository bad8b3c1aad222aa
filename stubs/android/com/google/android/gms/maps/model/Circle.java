// Stand-in for Google Play services' Circle: a circle on the stand-in GoogleMap, its settings in
// public fields; remove() takes it off the map's circles list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    public final LatLng center;
    public final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final float strokeWidth;
    public boolean removed;

    /** Made by GoogleMap.addCircle. */
    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        removed = true;
        map.circles.remove(this);
    }
}
