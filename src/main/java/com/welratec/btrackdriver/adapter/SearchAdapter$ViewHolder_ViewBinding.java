/*
 * Wires a search row holder to its views and releases them. The constructor looks up three text
 * views by id in the row and stores them on the holder. unbind clears them and throws if called a
 * second time. ButterKnife.bind finds this class from the holder's binary class name.
 */
package com.welratec.btrackdriver.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welratec.schoolbusdriver.R;

public class SearchAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.ViewHolder holder;

  public SearchAdapter$ViewHolder_ViewBinding(SearchAdapter.ViewHolder holder, View source) {
    this.holder = holder;

    holder.tvStudentName = Utils.findRequiredViewAsType(source, R.id.tv_student_name, "field 'tvStudentName'", TextView.class);
    holder.tvClassName = Utils.findRequiredViewAsType(source, R.id.tv_class_name, "field 'tvClassName'", TextView.class);
    holder.tvDivName = Utils.findRequiredViewAsType(source, R.id.tv_div_name, "field 'tvDivName'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchAdapter.ViewHolder holder = this.holder;
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.tvStudentName = null;
    holder.tvClassName = null;
    holder.tvDivName = null;
  }
}
