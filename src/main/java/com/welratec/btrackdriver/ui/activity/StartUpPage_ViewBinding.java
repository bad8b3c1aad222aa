/*
 * Connects StartUpPage's bound fields to views found by id in the given source view and routes
 * Connect clicks to onViewClicked, while unbind reverses this. Each lookup is required, so a
 * missing id or wrong view type stops construction with an exception naming the field.
 */
package com.welratec.btrackdriver.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.btrackdriver.widget.MyEditText;
import com.welratec.schoolbusdriver.R;

public class StartUpPage_ViewBinding implements Unbinder {
  private StartUpPage target;

  /**
   * Kept apart from target.btnConect because unbind nulls that field but must still remove the
   * listener from the view.
   */
  private View viewBtnConnect;

  public StartUpPage_ViewBinding(final StartUpPage target, View source) {
    this.target = target;

    View view;
    target.edtServerName = Utils.findRequiredViewAsType(source, R.id.edt_school_id, "field 'edtServerName'", MyEditText.class);
    target.tvChangeServerMessage = Utils.findRequiredViewAsType(source, R.id.txt_change_server, "field 'tvChangeServerMessage'", TextView.class);
    target.tvMobileNo = Utils.findRequiredViewAsType(source, R.id.tv_mobile_no, "field 'tvMobileNo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_connect, "field 'btnConect' and method 'onViewClicked'");
    target.btnConect = Utils.castView(view, R.id.btn_connect, "field 'btnConect'", Button.class);
    viewBtnConnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    StartUpPage target = this.target;
    // A second unbind throws, since target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtServerName = null;
    target.tvChangeServerMessage = null;
    target.tvMobileNo = null;
    target.btnConect = null;

    viewBtnConnect.setOnClickListener(null);
    viewBtnConnect = null;
  }
}
