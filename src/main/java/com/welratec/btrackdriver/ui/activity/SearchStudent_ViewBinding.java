/*
 * Copies the five views that SearchStudent marks with BindView out of a root view into its fields
 * by id and type, and nulls them on unbind. Each lookup throws when the id is absent or the view
 * has a different class, so a layout mismatch fails when the activity binds rather than later. The
 * binding holds the activity only until unbind, and a second unbind throws because target has
 * already been cleared.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class SearchStudent_ViewBinding implements Unbinder {
    private SearchStudent target;

    public SearchStudent_ViewBinding(SearchStudent target, View source) {
        this.target = target;

        target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
        target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", AppCompatImageView.class);
        target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
        target.rvStudent = Utils.findRequiredViewAsType(source, R.id.rv_student, "field 'rvStudent'", RecyclerView.class);
        target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tv_no_data, "field 'tvNoData'", TextView.class);
    }

    @Override
    public void unbind() {
        SearchStudent target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields so a repeated call hits the check above; the fields
        // are then nulled so the activity no longer holds the views.
        this.target = null;

        target.searchView = null;
        target.ivBack = null;
        target.cardView = null;
        target.rvStudent = null;
        target.tvNoData = null;
    }
}
