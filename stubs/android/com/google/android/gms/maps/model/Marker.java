// Stand-in for Google Play services' Marker: a marker on the stand-in GoogleMap. Its state is in
// public fields a test can read; remove() takes it off the map's markers list.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public LatLng position;
    public String title;
    public final BitmapDescriptor icon;
    public final float anchorU;
    public final float anchorV;
    public float rotation;
    public final boolean flat;
    public float zIndex;
    public Object tag;
    public boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        removed = true;
        map.markers.remove(this);
    }
}
