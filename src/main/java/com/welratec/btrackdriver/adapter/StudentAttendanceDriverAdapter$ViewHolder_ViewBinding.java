/*
 * Connects a driver attendance row holder to its twelve views, including the checkbox, close icon,
 * trip-type label and additional-student label. The constructor looks up each view by id in the
 * row and assigns it to the holder field of the same name. A missing id or a view of another type
 * raises an exception that names that field. unbind nulls every field and throws if called again,
 * because the first call drops the holder reference.
 */
package com.welratec.btrackdriver.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;
import com.welratec.schoolbusdriver.R;

public class StudentAttendanceDriverAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StudentAttendanceDriverAdapter.ViewHolder holder;

  public StudentAttendanceDriverAdapter$ViewHolder_ViewBinding(
      StudentAttendanceDriverAdapter.ViewHolder holder, View source) {
    this.holder = holder;

    holder.ivStudent = Utils.findRequiredViewAsType(source, R.id.iv_student, "field 'ivStudent'", CircleImageView.class);
    // The field is tvStudentname, spelled exactly as the holder declares it, and the message
    // string quotes it the same way.
    holder.tvStudentname = Utils.findRequiredViewAsType(source, R.id.tv_studentname, "field 'tvStudentname'", TextView.class);
    holder.tvClassName = Utils.findRequiredViewAsType(source, R.id.tv_class_name, "field 'tvClassName'", TextView.class);
    holder.tvDivName = Utils.findRequiredViewAsType(source, R.id.tv_div_name, "field 'tvDivName'", TextView.class);
    holder.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    holder.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    holder.layStartTrip = Utils.findRequiredViewAsType(source, R.id.lay_start_trip, "field 'layStartTrip'", CardView.class);
    holder.tvStudentStatus = Utils.findRequiredViewAsType(source, R.id.tv_student_status, "field 'tvStudentStatus'", TextView.class);
    // The id is tv_addition_student while the field is tvAdditionalStudent. Both names must stay
    // as they are for the lookup and the assignment to match.
    holder.tvAdditionalStudent = Utils.findRequiredViewAsType(source, R.id.tv_addition_student, "field 'tvAdditionalStudent'", TextView.class);
    holder.chkAttendance = Utils.findRequiredViewAsType(source, R.id.chk_attendance, "field 'chkAttendance'", AppCompatCheckBox.class);
    holder.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
    holder.tvTripType = Utils.findRequiredViewAsType(source, R.id.tv_trip_type, "field 'tvTripType'", TextView.class);
  }

  @Override
  public void unbind() {
    StudentAttendanceDriverAdapter.ViewHolder holder = this.holder;
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.ivStudent = null;
    holder.tvStudentname = null;
    holder.tvClassName = null;
    holder.tvDivName = null;
    holder.tvAddress = null;
    holder.constraintLayout = null;
    holder.layStartTrip = null;
    holder.tvStudentStatus = null;
    holder.tvAdditionalStudent = null;
    holder.chkAttendance = null;
    holder.ivClose = null;
    holder.tvTripType = null;
  }
}
