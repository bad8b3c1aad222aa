/*
 * Binds NewTrip's views by their IDs into its fields and sends clicks from five buttons to
 * NewTrip.onClick. unbind clears these fields and detaches the listeners.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.btrackdriver.widget.MyEditText;
import com.welratec.schoolbusdriver.R;

public class NewTrip_ViewBinding implements Unbinder {
  private NewTrip target;

  /**
   * The clicked views are kept here, including those with no field in NewTrip, so that unbind can
   * detach their listeners.
   */
  private View btnStartPointView;
  private View btnSavePointView;
  private View btnEndPointView;
  private View addPointView;
  private View saveTripView;

  /**
   * Required lookups throw when a view is missing or has the wrong type, so layout mismatches fail
   * at bind time.
   */
  public NewTrip_ViewBinding(final NewTrip target, View source) {
    this.target = target;

    View view;
    target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet_trip_name, "field 'bottomSheet'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_start_point, "field 'btnStartPoint' and method 'onClick'");
    target.btnStartPoint = Utils.castView(view, R.id.btn_start_point, "field 'btnStartPoint'", Button.class);
    btnStartPointView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so one tap cannot record the same
    // point twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save_point, "field 'btnSavePoint' and method 'onClick'");
    target.btnSavePoint = Utils.castView(view, R.id.btn_save_point, "field 'btnSavePoint'", Button.class);
    btnSavePointView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_end_point, "field 'btnEndPoint' and method 'onClick'");
    target.btnEndPoint = Utils.castView(view, R.id.btn_end_point, "field 'btnEndPoint'", Button.class);
    btnEndPointView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.etTripName = Utils.findRequiredViewAsType(source, R.id.et_trip_name, "field 'etTripName'", MyEditText.class);
    target.layAddEndPoint = Utils.findRequiredViewAsType(source, R.id.lay_add_end_point, "field 'layAddEndPoint'", ViewGroup.class);
    // The add-point and save-trip buttons have no field in NewTrip; they are bound only for their
    // clicks.
    view = Utils.findRequiredView(source, R.id.btn_add_point, "method 'onClick'");
    addPointView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save_trip, "method 'onClick'");
    saveTripView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    NewTrip target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomSheet = null;
    target.btnStartPoint = null;
    target.btnSavePoint = null;
    target.btnEndPoint = null;
    target.etTripName = null;
    target.layAddEndPoint = null;

    // Removing the listeners stops the views from calling into NewTrip after unbinding.
    btnStartPointView.setOnClickListener(null);
    btnStartPointView = null;
    btnSavePointView.setOnClickListener(null);
    btnSavePointView = null;
    btnEndPointView.setOnClickListener(null);
    btnEndPointView = null;
    addPointView.setOnClickListener(null);
    addPointView = null;
    saveTripView.setOnClickListener(null);
    saveTripView = null;
  }
}
