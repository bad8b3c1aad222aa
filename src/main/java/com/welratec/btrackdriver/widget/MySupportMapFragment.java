/*
 * Wraps the map's view in a TouchAwareFrameLayout so touches on the map are noticed before the map
 * handles them. getView returns the inner map view, not the wrapper.
 */
package com.welratec.btrackdriver.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {

    public View mapView;

    public TouchAwareFrameLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mapView and container are set only when onCreateView runs; before that both are null.
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        this.container = new TouchAwareFrameLayout(getContext());
        this.container.addView(mapView);
        return this.container;
    }

    @Override
    public View getView() {
        return mapView;
    }
}
