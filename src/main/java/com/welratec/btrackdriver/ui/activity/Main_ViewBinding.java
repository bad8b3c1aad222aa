/*
 * Connects nineteen view fields of Main to its inflated layout and routes clicks on four of them
 * to Main.onClick through ButterKnife's debouncing listener. Those four are the menu button, the
 * create-trip and time-table buttons and the trip preview image. The constructor does every lookup
 * and all the wiring in one pass. unbind undoes both, nulling each field and detaching the four
 * listeners, and may be called only once. fabStartTrip is bound but gets no listener here.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class Main_ViewBinding implements Unbinder {
  private Main target;

  /**
   * References to the clickable views are kept so unbind can remove their listeners; views with no
   * listener need no such reference.
   */
  private View icMenuView;
  private View fabCreateTripView;
  private View fabTimeTableView;
  private View ivTripPreviewView;

  /**
   * Every id below must be present in source, since each lookup is required and a missing one
   * aborts the binding.
   */
  public Main_ViewBinding(final Main target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is missing from source or the view has another type,
    // and the quoted text names the field in that error.
    target.tvTripName = Utils.findRequiredViewAsType(source, R.id.tv_trip_name, "field 'tvTripName'", TextView.class);
    target.tvDeparture = Utils.findRequiredViewAsType(source, R.id.tv_departure, "field 'tvDeparture'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tvDuration'", TextView.class);
    target.tvArrival = Utils.findRequiredViewAsType(source, R.id.tv_arrival, "field 'tvArrival'", TextView.class);
    target.tvCurrentDate = Utils.findRequiredViewAsType(source, R.id.tv_current_date, "field 'tvCurrentDate'", TextView.class);
    target.tvTotalStudents = Utils.findRequiredViewAsType(source, R.id.tv_total_students, "field 'tvTotalStudents'", TextView.class);
    // For clickable views the untyped view is found first, so the same reference can be cast into
    // the field and also given the listener.
    view = Utils.findRequiredView(source, R.id.ic_menu, "field 'icMenu' and method 'onClick'");
    target.icMenu = Utils.castView(view, R.id.ic_menu, "field 'icMenu'", ImageButton.class);
    icMenuView = view;
    // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables it
    // after the previous click, so a fast double tap runs onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // onClick receives the clicked view, so all four clickable views share that one handler.
    view = Utils.findRequiredView(source, R.id.fab_create_trip, "field 'fabCreateTrip' and method 'onClick'");
    target.fabCreateTrip = Utils.castView(view, R.id.fab_create_trip, "field 'fabCreateTrip'", FloatingActionButton.class);
    fabCreateTripView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_time_table, "field 'fabTimeTable' and method 'onClick'");
    target.fabTimeTable = Utils.castView(view, R.id.fab_time_table, "field 'fabTimeTable'", FloatingActionButton.class);
    fabTimeTableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // fabStartTrip is bound without a click listener here.
    target.fabStartTrip = Utils.findRequiredViewAsType(source, R.id.fab_start_trip, "field 'fabStartTrip'", FloatingActionButton.class);
    target.panelTripDetail = Utils.findRequiredViewAsType(source, R.id.panel_trip_detail, "field 'panelTripDetail'", ViewGroup.class);
    target.paneNoData = Utils.findRequiredViewAsType(source, R.id.pane_no_data, "field 'paneNoData'", ViewGroup.class);
    target.ivTripType = Utils.findRequiredViewAsType(source, R.id.iv_trip_type, "field 'ivTripType'", ImageView.class);
    target.tvBusNo = Utils.findRequiredViewAsType(source, R.id.tv_bus_no, "field 'tvBusNo'", TextView.class);
    target.tvEstStartTrip = Utils.findRequiredViewAsType(source, R.id.tv_est_start_trip, "field 'tvEstStartTrip'", TextView.class);
    target.tvRunning = Utils.findRequiredViewAsType(source, R.id.tv_running, "field 'tvRunning'", TextView.class);
    target.tvTripStatsMessage = Utils.findRequiredViewAsType(source, R.id.tv_trip_stats_message, "field 'tvTripStatsMessage'", TextView.class);
    // The preview image is clickable like the buttons and goes to the same onClick.
    view = Utils.findRequiredView(source, R.id.iv_trip_preview, "field 'ivTripPreview' and method 'onClick'");
    target.ivTripPreview = Utils.castView(view, R.id.iv_trip_preview, "field 'ivTripPreview'", ImageView.class);
    ivTripPreviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    Main target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point Main's bound fields are null, so Main code that runs after unbind cannot
    // use them.
    target.tvTripName = null;
    target.tvDeparture = null;
    target.tvDuration = null;
    target.tvArrival = null;
    target.tvCurrentDate = null;
    target.tvTotalStudents = null;
    target.icMenu = null;
    target.fabCreateTrip = null;
    target.fabTimeTable = null;
    target.fabStartTrip = null;
    target.panelTripDetail = null;
    target.paneNoData = null;
    target.ivTripType = null;
    target.tvBusNo = null;
    target.tvEstStartTrip = null;
    target.tvRunning = null;
    target.tvTripStatsMessage = null;
    target.ivTripPreview = null;
    target.swipeRefresh = null;

    // Removing the listeners drops the anonymous classes that captured target, so the views no
    // longer reach Main through them.
    icMenuView.setOnClickListener(null);
    icMenuView = null;
    fabCreateTripView.setOnClickListener(null);
    fabCreateTripView = null;
    fabTimeTableView.setOnClickListener(null);
    fabTimeTableView = null;
    ivTripPreviewView.setOnClickListener(null);
    ivTripPreviewView = null;
  }
}
