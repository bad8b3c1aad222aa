/*
 * Binds and releases the four view fields of TripPointNavigation.ViewHolder. The constructor finds
 * each view by id inside the source view and casts it to the field's type. unbind clears the
 * stored target and all four fields, so unbind can succeed only once per binding.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class TripPointNavigation$ViewHolder_ViewBinding implements Unbinder {
  private TripPointNavigation.ViewHolder target;

  public TripPointNavigation$ViewHolder_ViewBinding(TripPointNavigation.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: if the id is missing from the source layout, or the view has
    // another type, binding fails at once instead of leaving a null field.
    target.toolbarStudent = Utils.findRequiredViewAsType(source, R.id.toolbar_student, "field 'toolbarStudent'", Toolbar.class);
    target.rvStudentList = Utils.findRequiredViewAsType(source, R.id.rv_student_list, "field 'rvStudentList'", RecyclerView.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", AppCompatTextView.class);
    target.ivEdit = Utils.findRequiredViewAsType(source, R.id.iv_edit, "field 'ivEdit'", ImageView.class);
  }

  @Override
  public void unbind() {
    TripPointNavigation.ViewHolder target = this.target;
    // A null target means unbind already ran, so a second call throws rather than passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarStudent = null;
    target.rvStudentList = null;
    target.tvNoData = null;
    target.ivEdit = null;
  }
}
