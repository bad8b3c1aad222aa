/*
 * Copies QrScannerActivity's scanner view and submit button out of a given root view into its
 * fields, and nulls them again on unbind. findRequiredViewAsType throws when an id is absent or
 * the view has another class, so a layout mismatch fails at bind time.
 */
package com.welratec.btrackdriver.ui.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerActivity_ViewBinding implements Unbinder {
    private QrScannerActivity target;

    public QrScannerActivity_ViewBinding(QrScannerActivity target, View source) {
        this.target = target;

        target.viewQrScanner = Utils.findRequiredViewAsType(source, R.id.view_qr_scanner, "field 'viewQrScanner'", ZXingScannerView.class);
        target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    }

    @Override
    public void unbind() {
        QrScannerActivity target = this.target;
        // Clearing target below makes unbind one-shot, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewQrScanner = null;
        target.btnSubmit = null;
    }
}
