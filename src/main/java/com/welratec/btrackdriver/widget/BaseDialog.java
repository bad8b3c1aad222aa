/*
 * A non-cancelable dialog frame with save and close buttons around a content view supplied by a
 * subclass. Subclasses must set buttonText, contentView and callback before the dialog is first
 * shown, because onCreate reads them at that point. Save reports onPositive and leaves the dialog
 * open; close reports onNegative and then dismisses it.
 */
package com.welratec.btrackdriver.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.callback.ActionCallback;
import com.welratec.schoolbusdriver.R;

public class BaseDialog extends Dialog implements View.OnClickListener {


    protected String buttonText;
    public ActionCallback callback;
    @BindView(R.id.btn_save)
    Button btnSave;

    @BindView(R.id.frame_dialog)
    FrameLayout frameDialog;

    @BindView(R.id.btn_close)
    Button btnClose;
    private boolean hideCloseButton;
    protected View contentView;

    @Override
    public void onClick(View view) {
        // callback must be set before any click, because both buttons call it without a null
        // check.
        switch (view.getId()) {
            case R.id.btn_save:
                callback.onPositive();
                break;
            case R.id.btn_close:
                callback.onNegative();
                dismiss();
                break;
        }

    }

    protected BaseDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lay_dialog);
        ButterKnife.bind(this);
        setCancelable(false);
        btnSave.setText(buttonText);
        btnSave.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        // contentView can be added only once; a view that already has a parent makes addView
        // throw.
        frameDialog.addView(contentView);
        if (hideCloseButton) {
            btnClose.setVisibility(View.INVISIBLE);
        }
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
