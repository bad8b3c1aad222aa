/*
 * Connects a trip overview row's views to the fields of TripOverviewAdapter.ViewHolder and later
 * releases them, as the Unbinder that ButterKnife.bind in the holder's constructor returns. The
 * constructor looks up each of the eighteen child views in the inflated row by resource id and
 * stores it in the matching holder field. unbind nulls those same fields and forgets the holder.
 * Calls must come in that order, and unbind may run only once per binding.
 */
package com.welratec.btrackdriver.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class TripOverviewAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound; it becomes null after unbind, which is how a second unbind is
   * detected.
   */
  private TripOverviewAdapter.ViewHolder target;

  /**
   * source is the row's root view. Every lookup is required, so a layout that lacks any of these
   * ids, or holds one with a different view type, makes construction throw instead of leaving a
   * field null.
   */
  public TripOverviewAdapter$ViewHolder_ViewBinding(TripOverviewAdapter.ViewHolder target, View source) {
    this.target = target;

    // The quoted field description only appears in the exception message when the lookup fails.
    target.tvTripName = Utils.findRequiredViewAsType(source, R.id.tv_trip_name, "field 'tvTripName'", TextView.class);
    target.tvPickupDeparture = Utils.findRequiredViewAsType(source, R.id.tv_pickup_departure, "field 'tvPickupDeparture'", TextView.class);
    target.tvPickUpArrival = Utils.findRequiredViewAsType(source, R.id.tv_pickup_arrival, "field 'tvPickUpArrival'", TextView.class);
    target.tvDropDeparture = Utils.findRequiredViewAsType(source, R.id.tv_drop_departure, "field 'tvDropDeparture'", TextView.class);
    target.tvDropArrival = Utils.findRequiredViewAsType(source, R.id.tv_drop_arrival, "field 'tvDropArrival'", TextView.class);
    target.tvPickUpDuration = Utils.findRequiredViewAsType(source, R.id.tv_pickup_duration, "field 'tvPickUpDuration'", TextView.class);
    target.tvDropDuration = Utils.findRequiredViewAsType(source, R.id.tv_drop_duration, "field 'tvDropDuration'", TextView.class);
    target.tvTotalStudents = Utils.findRequiredViewAsType(source, R.id.tv_total_students, "field 'tvTotalStudents'", TextView.class);
    target.ivTripTypePickup = Utils.findRequiredViewAsType(source, R.id.iv_trip_type_pickup, "field 'ivTripTypePickup'", ImageView.class);
    target.ivTripTypeDrop = Utils.findRequiredViewAsType(source, R.id.iv_trip_type_drop, "field 'ivTripTypeDrop'", ImageView.class);
    // Each of the seven day buttons gets its own field so the holder can check and enable days one
    // at a time.
    target.rbMon = Utils.findRequiredViewAsType(source, R.id.rb_mon, "field 'rbMon'", RadioButton.class);
    target.rbTue = Utils.findRequiredViewAsType(source, R.id.rb_tue, "field 'rbTue'", RadioButton.class);
    target.rbWed = Utils.findRequiredViewAsType(source, R.id.rb_wed, "field 'rbWed'", RadioButton.class);
    target.rbThu = Utils.findRequiredViewAsType(source, R.id.rb_thu, "field 'rbThu'", RadioButton.class);
    target.rbFri = Utils.findRequiredViewAsType(source, R.id.rb_fri, "field 'rbFri'", RadioButton.class);
    target.rbSat = Utils.findRequiredViewAsType(source, R.id.rb_sat, "field 'rbSat'", RadioButton.class);
    target.rbSun = Utils.findRequiredViewAsType(source, R.id.rb_sun, "field 'rbSun'", RadioButton.class);
    target.tvBusNo = Utils.findRequiredViewAsType(source, R.id.tv_bus_no, "field 'tvBusNo'", TextView.class);
  }

  @Override
  public void unbind() {
    // The holder is read into a local before the field is cleared, so the nulling below still
    // reaches it.
    TripOverviewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references lets the row's views be collected even while the holder object
    // itself is still referenced.
    target.tvTripName = null;
    target.tvPickupDeparture = null;
    target.tvPickUpArrival = null;
    target.tvDropDeparture = null;
    target.tvDropArrival = null;
    target.tvPickUpDuration = null;
    target.tvDropDuration = null;
    target.tvTotalStudents = null;
    target.ivTripTypePickup = null;
    target.ivTripTypeDrop = null;
    target.rbMon = null;
    target.rbTue = null;
    target.rbWed = null;
    target.rbThu = null;
    target.rbFri = null;
    target.rbSat = null;
    target.rbSun = null;
    target.tvBusNo = null;
  }
}
