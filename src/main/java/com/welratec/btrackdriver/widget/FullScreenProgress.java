/*
 * A dialog showing a progress bar over a panel; it is inflated from lay_progress and bound in the
 * constructor, so it is ready as soon as it is built. BaseActivity creates one per activity and
 * toggles it with show and dismiss.
 */
package com.welratec.btrackdriver.widget;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.schoolbusdriver.R;

public class FullScreenProgress extends AppCompatDialog {

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.panel_progressbar)
    ConstraintLayout panelProgressbar;
    private Context context;

    public FullScreenProgress(Context context, int theme) {
        super(context, theme);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.lay_progress, null);
        setContentView(view);
        ButterKnife.bind(this, view);
        // Back cannot close it, so only code dismisses it.
        setCancelable(false);
        progressBar.setVisibility(View.VISIBLE);
        panelProgressbar.setVisibility(View.VISIBLE);
    }
}
