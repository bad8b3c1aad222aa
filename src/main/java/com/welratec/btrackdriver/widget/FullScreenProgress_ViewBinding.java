/*
 * Binds the progress bar and its panel into a FullScreenProgress from an inflated view, and nulls
 * both on unbind. A missing or wrongly typed view throws at bind time, and a second unbind throws
 * instead of clearing twice.
 */
package com.welratec.btrackdriver.widget;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class FullScreenProgress_ViewBinding implements Unbinder {
    private FullScreenProgress target;

    public FullScreenProgress_ViewBinding(FullScreenProgress target, View source) {
        this.target = target;
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.panelProgressbar = Utils.findRequiredViewAsType(source, R.id.panel_progressbar, "field 'panelProgressbar'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        FullScreenProgress target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.panelProgressbar = null;
    }
}
