/*
 * Assigns sixteen views of StudentAttendance's layout to its fields by id and wires a click on the
 * QR code icon to onViewClicked, which receives no view argument. unbind clears every field and
 * the single listener, leaving the activity holding no view references. Each lookup is required,
 * so a layout missing an id, or holding a view of another type, fails in the constructor with a
 * message naming the field.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class StudentAttendance_ViewBinding implements Unbinder {
  private StudentAttendance target;

  /**
   * Only the QR code icon gets a listener here; its view is kept so unbind can detach the listener
   * after the activity field is nulled.
   */
  private View viewIvQrCode;

  public StudentAttendance_ViewBinding(final StudentAttendance target, View source) {
    this.target = target;

    View view;
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.tvTitleStopName = Utils.findRequiredViewAsType(source, R.id.tv_title_stop_name, "field 'tvTitleStopName'", TextView.class);
    target.tvTitleAddress = Utils.findRequiredViewAsType(source, R.id.tv_title_address, "field 'tvTitleAddress'", TextView.class);
    target.tvTitleTotalStudentLabel = Utils.findRequiredViewAsType(source, R.id.tv_title_total_student_label, "field 'tvTitleTotalStudentLabel'", TextView.class);
    target.rvStudentList = Utils.findRequiredViewAsType(source, R.id.rv_student_list, "field 'rvStudentList'", RecyclerView.class);
    // btnSubmit, like fabAddStudent and the check box further down, gets no listener from this
    // binding.
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_qr_code, "field 'ivQrCode' and method 'onViewClicked'");
    target.ivQrCode = Utils.castView(view, R.id.iv_qr_code, "field 'ivQrCode'", ImageView.class);
    viewIvQrCode = view;
    // The debouncing listener drops a click that arrives while a previous one is still being
    // dispatched, so a fast double tap on the icon calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.fabAddStudent = Utils.findRequiredViewAsType(source, R.id.fab_add_student, "field 'fabAddStudent'", FloatingActionButton.class);
    target.tvAddStudent = Utils.findRequiredViewAsType(source, R.id.tv_add_student, "field 'tvAddStudent'", TextView.class);
    target.bottomScanner = Utils.findRequiredViewAsType(source, R.id.bottom_scanner, "field 'bottomScanner'", ConstraintLayout.class);
    // The scanner view is bound like any other view; starting or stopping its camera is not part
    // of this binding.
    target.viewQrScanner = Utils.findRequiredViewAsType(source, R.id.view_qr_scanner, "field 'viewQrScanner'", ZXingScannerView.class);
    target.chkAll = Utils.findRequiredViewAsType(source, R.id.chk_all, "field 'chkAll'", AppCompatCheckBox.class);
    target.clAll = Utils.findRequiredViewAsType(source, R.id.cl_all, "field 'clAll'", ConstraintLayout.class);
    target.tvStudents = Utils.findRequiredViewAsType(source, R.id.tv_students, "field 'tvStudents'", TextView.class);
    target.toolbarScanner = Utils.findRequiredViewAsType(source, R.id.toolbar_scanner, "field 'toolbarScanner'", Toolbar.class);
  }

  @Override
  public void unbind() {
    StudentAttendance target = this.target;
    // Throws on a second call because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvTitleStopName = null;
    target.tvTitleAddress = null;
    target.tvTitleTotalStudentLabel = null;
    target.rvStudentList = null;
    target.btnSubmit = null;
    target.tvNoData = null;
    target.ivQrCode = null;
    target.fabAddStudent = null;
    target.tvAddStudent = null;
    target.bottomScanner = null;
    target.viewQrScanner = null;
    target.chkAll = null;
    target.clAll = null;
    target.tvStudents = null;
    target.toolbarScanner = null;

    // The listener is removed from the view itself so the view no longer refers back to the
    // activity through it.
    viewIvQrCode.setOnClickListener(null);
    viewIvQrCode = null;
  }
}
