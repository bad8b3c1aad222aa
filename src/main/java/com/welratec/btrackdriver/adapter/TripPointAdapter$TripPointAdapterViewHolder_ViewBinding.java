package com.welratec.btrackdriver.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

/**
 * Connects the point row's six annotated fields to their views, and clears them on unbind.
 */
public class TripPointAdapter$TripPointAdapterViewHolder_ViewBinding implements Unbinder {
  private TripPointAdapter.TripPointAdapterViewHolder target;

  public TripPointAdapter$TripPointAdapterViewHolder_ViewBinding(TripPointAdapter.TripPointAdapterViewHolder target,
      View source) {
    this.target = target;

    target.tvPointName = Utils.findRequiredViewAsType(source, R.id.tv_point_name, "field 'tvPointName'", TextView.class);
    target.tvPointNo = Utils.findRequiredViewAsType(source, R.id.tv_point_no, "field 'tvPointNo'", TextView.class);
    target.tvPointAddress = Utils.findRequiredViewAsType(source, R.id.tv_point_address, "field 'tvPointAddress'", TextView.class);
    target.tvTotalStudents = Utils.findRequiredViewAsType(source, R.id.tv_total_students, "field 'tvTotalStudents'", TextView.class);
    target.ivTripStopIcon = Utils.findRequiredViewAsType(source, R.id.iv_trip_stop_icon, "field 'ivTripStopIcon'", ImageView.class);
    target.tvPointStatus = Utils.findRequiredViewAsType(source, R.id.tv_point_status, "field 'tvPointStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    // The local copy lets the fields be cleared after this.target is set to null. A second unbind
    // throws instead of doing nothing.
    TripPointAdapter.TripPointAdapterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this every view field of the holder is null, so the holder must not be bound again.
    target.tvPointName = null;
    target.tvPointNo = null;
    target.tvPointAddress = null;
    target.tvTotalStudents = null;
    target.ivTripStopIcon = null;
    target.tvPointStatus = null;
  }
}
