/*
 * Connects Login's four view fields to the inflated layout and routes clicks on the login button
 * and the change-server label to Login.onViewClicked through ButterKnife's debouncing listener.
 * The constructor does all the binding, and unbind clears the fields and listeners; unbind may run
 * only once.
 */
package com.welratec.btrackdriver.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  /**
   * Kept only so unbind can detach the click listeners set in the constructor.
   */
  private View btnLoginView;
  private View tvChangeServerView;

  public Login_ViewBinding(final Login target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is missing from source, and the quoted text names the
    // field in that error.
    target.edtMobile = Utils.findRequiredViewAsType(source, R.id.edt_mobile_no, "field 'edtMobile'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onViewClicked'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvServer = Utils.findRequiredViewAsType(source, R.id.txt_server, "field 'tvServer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txt_change_server, "field 'tvChangeServer' and method 'onViewClicked'");
    target.tvChangeServer = Utils.castView(view, R.id.txt_change_server, "field 'tvChangeServer'", TextView.class);
    tvChangeServerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    Login target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtMobile = null;
    target.btnLogin = null;
    target.tvServer = null;
    target.tvChangeServer = null;

    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    tvChangeServerView.setOnClickListener(null);
    tvChangeServerView = null;
  }
}
