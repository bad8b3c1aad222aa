/*
 * Wires Otp's views and click handlers by resource id and clears them again on unbind. The
 * constructor looks up each required view, assigns it to Otp's field, and attaches a debouncing
 * click listener to the send, back and verify views. The send button calls the no-argument
 * onViewClicked; back and verify call onViewClicked(View), which switches on the view id.
 */
package com.welratec.btrackdriver.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class Otp_ViewBinding implements Unbinder {
    private Otp target;

    /**
     * These three views are kept only so unbind can detach their click listeners.
     */
    private View btnSendOtpView;
    private View imgBackView;
    private View btnVerifyView;

    /**
     * findRequiredView fails when an id is missing from the layout, so every bound id has to exist
     * in activity_otp.
     */
    public Otp_ViewBinding(Otp target, View source) {
        this.target = target;

        target.otp1 = Utils.findRequiredViewAsType(source, R.id.otp_1, "field 'otp1'", EditText.class);
        target.otp2 = Utils.findRequiredViewAsType(source, R.id.otp_2, "field 'otp2'", EditText.class);
        target.otp3 = Utils.findRequiredViewAsType(source, R.id.otp_3, "field 'otp3'", EditText.class);
        target.otp4 = Utils.findRequiredViewAsType(source, R.id.otp_4, "field 'otp4'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_send_otp, "field 'btnSendOtp' and method 'onViewClicked'");
        target.btnSendOtp = Utils.castView(view, R.id.btn_send_otp, "field 'btnSendOtp'", Button.class);
        btnSendOtpView = view;
        // DebouncingOnClickListener drops rapid repeat clicks before calling doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
        target.imgBack = Utils.castView(view, R.id.img_back, "field 'imgBack'", ImageView.class);
        imgBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.txtSchoolOtpId = Utils.findRequiredViewAsType(source, R.id.txtSchool_otp_id, "field 'txtSchoolOtpId'", TextView.class);
        target.tvTimer = Utils.findRequiredViewAsType(source, R.id.txt_did, "field 'tvTimer'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_verify, "field 'btnVerify' and method 'onViewClicked'");
        target.btnVerify = Utils.castView(view, R.id.btn_verify, "field 'btnVerify'", Button.class);
        btnVerifyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    /**
     * Clears the target first, so a second call throws IllegalStateException, then nulls every
     * field and removes the listeners.
     */
    @Override
    public void unbind() {
        Otp target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.otp1 = null;
        target.otp2 = null;
        target.otp3 = null;
        target.otp4 = null;
        target.btnSendOtp = null;
        target.imgBack = null;
        target.txtSchoolOtpId = null;
        target.tvTimer = null;
        target.btnVerify = null;

        btnSendOtpView.setOnClickListener(null);
        btnSendOtpView = null;
        imgBackView.setOnClickListener(null);
        imgBackView = null;
        btnVerifyView.setOnClickListener(null);
        btnVerifyView = null;
    }
}
