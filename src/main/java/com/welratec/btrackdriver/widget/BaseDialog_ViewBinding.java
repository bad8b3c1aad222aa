/*
 * Binds the close button, the content frame and the save button of a BaseDialog from the given
 * view, and nulls them on unbind. Each lookup throws when the id is missing or has another type,
 * and a second unbind throws instead of clearing twice.
 */
package com.welratec.btrackdriver.widget;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class BaseDialog_ViewBinding implements Unbinder {
    private BaseDialog target;

    public BaseDialog_ViewBinding(BaseDialog target, View source) {
        this.target = target;
        target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", Button.class);
        target.frameDialog = Utils.findRequiredViewAsType(source, R.id.frame_dialog, "field 'frameDialog'", FrameLayout.class);
        target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
    }

    @Override
    public void unbind() {
        BaseDialog target = this.target;
        // Because target is dropped before the fields are nulled, a repeated call lands on this
        // check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnClose = null;
        target.frameDialog = null;
        target.btnSave = null;
    }
}
