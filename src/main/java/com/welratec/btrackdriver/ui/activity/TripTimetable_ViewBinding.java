/*
 * Binds four views of a TripTimetable screen from a source view into the target's fields, and
 * clears them later: a list, a no-data text, a pull-to-refresh wrapper and a progress panel. The
 * constructor must run after the layout is inflated, and unbind may run only once.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class TripTimetable_ViewBinding implements Unbinder {
    private TripTimetable target;

    public TripTimetable_ViewBinding(TripTimetable target, View source) {
        this.target = target;
        // Each lookup throws an exception naming the field when the id is missing from the source
        // view or has another type, so a layout change fails at bind time rather than later.
        target.rvTripOverviewData = Utils.findRequiredViewAsType(source, R.id.rv_trip_overview_data, "field 'rvTripOverviewData'", RecyclerView.class);
        target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", TextView.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
        target.panelProgressbar = Utils.findRequiredViewAsType(source, R.id.panel_progressbar, "field 'panelProgressbar'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        TripTimetable target = this.target;
        // The target reference is dropped before the fields are nulled, so a second unbind call
        // reaches this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvTripOverviewData = null;
        target.tvNoData = null;
        target.swipeRefresh = null;
        target.panelProgressbar = null;
    }
}
