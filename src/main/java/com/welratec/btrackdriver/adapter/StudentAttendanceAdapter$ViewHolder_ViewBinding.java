/*
 * Connects an attendance row holder to its ten views. The constructor looks up each view by id in
 * the row and assigns it to the matching holder field. A lookup throws, naming the field, when the
 * layout lacks the id or holds a view of another type, so the layout and holder must stay in step.
 * unbind clears every field and throws on a second call, because the first call drops the holder
 * reference.
 */
package com.welratec.btrackdriver.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;
import com.welratec.schoolbusdriver.R;

public class StudentAttendanceAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StudentAttendanceAdapter.ViewHolder holder;

  public StudentAttendanceAdapter$ViewHolder_ViewBinding(StudentAttendanceAdapter.ViewHolder holder,
      View source) {
    this.holder = holder;

    // A CircleImageView, whose border colour the adapter sets for each student.
    holder.ivStudent = Utils.findRequiredViewAsType(source, R.id.iv_student, "field 'ivStudent'", CircleImageView.class);
    holder.tvStudentName = Utils.findRequiredViewAsType(source, R.id.tv_studentname, "field 'tvStudentName'", TextView.class);
    holder.tvClassName = Utils.findRequiredViewAsType(source, R.id.tv_class_name, "field 'tvClassName'", TextView.class);
    holder.tvDivName = Utils.findRequiredViewAsType(source, R.id.tv_div_name, "field 'tvDivName'", TextView.class);
    holder.tvAddress = Utils.findRequiredViewAsType(source, R.id.tv_address, "field 'tvAddress'", TextView.class);
    holder.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    // The cast target must match the layout's element type, which here is a CardView.
    holder.layStartTrip = Utils.findRequiredViewAsType(source, R.id.lay_start_trip, "field 'layStartTrip'", CardView.class);
    holder.tvStudentStatus = Utils.findRequiredViewAsType(source, R.id.tv_student_status, "field 'tvStudentStatus'", TextView.class);
    holder.tvAttendance = Utils.findRequiredViewAsType(source, R.id.tv_attendance, "field 'tvAttendance'", TextView.class);
    holder.ivAttendance = Utils.findRequiredViewAsType(source, R.id.iv_attendance, "field 'ivAttendance'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    StudentAttendanceAdapter.ViewHolder holder = this.holder;
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the fields are cleared so that a repeat call hits the null check above.
    this.holder = null;

    holder.ivStudent = null;
    holder.tvStudentName = null;
    holder.tvClassName = null;
    holder.tvDivName = null;
    holder.tvAddress = null;
    holder.constraintLayout = null;
    holder.layStartTrip = null;
    holder.tvStudentStatus = null;
    holder.tvAttendance = null;
    holder.ivAttendance = null;
  }
}
