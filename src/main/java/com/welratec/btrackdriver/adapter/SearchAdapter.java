/*
 * Shows students as search result rows, each with full name, class and division. The rows come
 * from items, which setItems swaps and clear empties, and both redraw every row. Each holder binds
 * its views through ButterKnife and forwards row taps to the listener set with
 * setOnItemClickListener.
 */
package com.welratec.btrackdriver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.model.TripStudents.StudentInfo;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Starts empty. After setItems this is the caller's own list, so clear() empties that list
     * too.
     */
    private ArrayList<StudentInfo> items;

    private OnItemClickListener listener;
    private Context context;


    public SearchAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each label appends a space and a fixed suffix. For example, "Ana" and "Lee" give "Ana
        // Lee", and class "5" gives "5" plus a space and the R.string.standard text.
        StudentInfo studentInfo = items.get(position);
        holder.tvStudentName.setText(studentInfo.getFirstName().concat(" " + studentInfo.getLastName()));
        holder.tvClassName.setText(studentInfo.getClassName().concat(" " + context.getString(R.string.standard)));
        holder.tvDivName.setText(studentInfo.getDivision().concat(" " + context.getString(R.string.division)));
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<StudentInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public StudentInfo getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Not static, so the click handler reads the adapter's listener at tap time. A listener set
     * after rows exist still gets taps.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        @BindView(R.id.tv_student_name)
        TextView tvStudentName;
        @BindView(R.id.tv_class_name)
        TextView tvClassName;
        @BindView(R.id.tv_div_name)
        TextView tvDivName;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and that value is passed on as it is.
            view.setOnClickListener(v -> {
                if (listener != null)
                    listener.onItemClick(getAdapterPosition());
            });
        }
    }
}
