package com.welratec.btrackdriver.ui.activity;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.welratec.schoolbusdriver.R;

/**
 * Binds the student dialog's four views by id. Clearing is allowed once; a second call throws.
 */
public class TripPointNavigation$ViewHolder_ViewBinding implements Unbinder {
  private TripPointNavigation.ViewHolder target;

  public TripPointNavigation$ViewHolder_ViewBinding(TripPointNavigation.ViewHolder target,
      View source) {
    this.target = target;

    target.toolbarStudent = b_2.a(source, R.id.toolbar_student, "field 'toolbarStudent'", Toolbar.class);
    target.rvStudentList = b_2.a(source, R.id.rv_student_list, "field 'rvStudentList'", RecyclerView.class);
    target.tvNoData = b_2.a(source, R.id.tv_no_data, "field 'tvNoData'", AppCompatTextView.class);
    target.ivEdit = b_2.a(source, R.id.iv_edit, "field 'ivEdit'", ImageView.class);
  }

  @Override
  public void a() {
    TripPointNavigation.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarStudent = null;
    target.rvStudentList = null;
    target.tvNoData = null;
    target.ivEdit = null;
  }
}
