/*
 * Binds sixteen views of TripPointNavigation's layout to its fields and routes clicks on eleven
 * views to the single handler onClickArrow, which gets the clicked view and so must tell them
 * apart by id. Two of those, the left and right arrows, have no field in the activity and exist
 * here only as listener holders. unbind nulls all fields, then detaches each listener through the
 * views kept in this class, and throws if called twice.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class TripPointNavigation_ViewBinding implements Unbinder {
  private TripPointNavigation target;

  /**
   * One field per clickable view, eleven in all; they outlive the activity fields during unbind so
   * the listeners can still be removed.
   */
  private View viewTvPointNavigation;

  private View viewTvMapNavigation;

  private View viewIvLeft;

  private View viewIvRight;

  private View viewPanelMainTripPoints;

  private View viewPanelTripPoints;

  private View viewPanelTripShadow;

  private View viewIvBack;

  private View viewIbReset;

  /**
   * The two arrow views have no counterpart in TripPointNavigation, so these fields are the only
   * references to them.
   */
  private View viewIvLeftArrow;

  private View viewIvRightArrow;

  public TripPointNavigation_ViewBinding(final TripPointNavigation target, View source) {
    this.target = target;

    View view;
    // Display-only text views: lookup and type check happen in one call and no listener is
    // attached.
    target.tvPointNo = Utils.findRequiredViewAsType(source, R.id.tv_point_no, "field 'tvPointNo'", TextView.class);
    target.tvPointName = Utils.findRequiredViewAsType(source, R.id.tv_point_name, "field 'tvPointName'", TextView.class);
    target.tvTotalStudent = Utils.findRequiredViewAsType(source, R.id.tv_total_students, "field 'tvTotalStudent'", TextView.class);
    // Views that are both fields and click targets take two steps: findRequiredView gets the
    // untyped view for the listener, then castView checks its type for the field and fails with
    // the given field name on a mismatch.
    view = Utils.findRequiredView(source, R.id.tv_point_navigation, "field 'tvPointNavigation' and method 'onClickArrow'");
    target.tvPointNavigation = Utils.castView(view, R.id.tv_point_navigation, "field 'tvPointNavigation'", TextView.class);
    viewTvPointNavigation = view;
    // Every listener in this constructor forwards the clicked view itself, so one handler serves
    // all eleven views; the debouncing listener drops a second click posted before the first has
    // been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_map_navigation, "field 'tvMapNavigation' and method 'onClickArrow'");
    target.tvMapNavigation = Utils.castView(view, R.id.tv_map_navigation, "field 'tvMapNavigation'", TextView.class);
    viewTvMapNavigation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_left, "field 'ivLeft' and method 'onClickArrow'");
    target.ivLeft = Utils.castView(view, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    viewIvLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_right, "field 'ivRight' and method 'onClickArrow'");
    target.ivRight = Utils.castView(view, R.id.iv_right, "field 'ivRight'", ImageView.class);
    viewIvRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    // The bottom sheet and trip detail card are bound without listeners, between the clickable
    // groups.
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", ViewGroup.class);
    target.panelTripDetail = Utils.findRequiredViewAsType(source, R.id.panel_trip_detail, "field 'panelTripDetail'", CardView.class);
    // The three trip panels, the shadow panel included, are clickable as well and reach
    // onClickArrow the same way the arrows do.
    view = Utils.findRequiredView(source, R.id.panel_main_trip_points, "field 'panelMainTripPoints' and method 'onClickArrow'");
    target.panelMainTripPoints = Utils.castView(view, R.id.panel_main_trip_points, "field 'panelMainTripPoints'", ViewGroup.class);
    viewPanelMainTripPoints = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_trip_points, "field 'panelTripPoints' and method 'onClickArrow'");
    target.panelTripPoints = Utils.castView(view, R.id.panel_trip_points, "field 'panelTripPoints'", ViewGroup.class);
    viewPanelTripPoints = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.panel_trip_shadow, "field 'panelTripShadow' and method 'onClickArrow'");
    target.panelTripShadow = Utils.castView(view, R.id.panel_trip_shadow, "field 'panelTripShadow'", ViewGroup.class);
    viewPanelTripShadow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    // Toolbar container and toolbar get no listener; ivBack and ibReset below do, both through
    // onClickArrow rather than a separate back handler.
    target.panelToolbar = Utils.findRequiredViewAsType(source, R.id.panel_toolbar, "field 'panelToolbar'", ViewGroup.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onClickArrow'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    viewIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_reset, "field 'ibReset' and method 'onClickArrow'");
    target.ibReset = Utils.castView(view, R.id.ib_reset, "field 'ibReset'", AppCompatImageButton.class);
    viewIbReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    // Only a listener is attached here; the description names no field because the activity holds
    // none for this view.
    view = Utils.findRequiredView(source, R.id.iv_left_arrow, "method 'onClickArrow'");
    viewIvLeftArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_right_arrow, "method 'onClickArrow'");
    viewIvRightArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickArrow(v);
      }
    });
  }

  @Override
  public void unbind() {
    TripPointNavigation target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All sixteen activity fields are cleared first, leaving the activity without view references.
    target.tvPointNo = null;
    target.tvPointName = null;
    target.tvTotalStudent = null;
    target.tvPointNavigation = null;
    target.tvMapNavigation = null;
    target.ivLeft = null;
    target.ivRight = null;
    target.bottomSheet = null;
    target.panelTripDetail = null;
    target.panelMainTripPoints = null;
    target.panelTripPoints = null;
    target.panelTripShadow = null;
    target.panelToolbar = null;
    target.mToolbar = null;
    target.ivBack = null;
    target.ibReset = null;

    // Listeners are then removed in the order they were attached, including the two arrows that
    // had no activity field.
    viewTvPointNavigation.setOnClickListener(null);
    viewTvPointNavigation = null;
    viewTvMapNavigation.setOnClickListener(null);
    viewTvMapNavigation = null;
    viewIvLeft.setOnClickListener(null);
    viewIvLeft = null;
    viewIvRight.setOnClickListener(null);
    viewIvRight = null;
    viewPanelMainTripPoints.setOnClickListener(null);
    viewPanelMainTripPoints = null;
    viewPanelTripPoints.setOnClickListener(null);
    viewPanelTripPoints = null;
    viewPanelTripShadow.setOnClickListener(null);
    viewPanelTripShadow = null;
    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
    viewIbReset.setOnClickListener(null);
    viewIbReset = null;
    viewIvLeftArrow.setOnClickListener(null);
    viewIvLeftArrow = null;
    viewIvRightArrow.setOnClickListener(null);
    viewIvRightArrow = null;
  }
}
