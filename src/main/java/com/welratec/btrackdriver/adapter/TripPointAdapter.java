/*
 * Shows a trip's points as RecyclerView rows, each with a name, location, student text and a
 * status colored by its value. Each row also carries a start flag, an end flag, or a stop icon
 * with the stop's number. Two sources feed it: setPoints gives the ordered point list and
 * setDetails a table of per-point status keyed by student point id, and each call refreshes the
 * whole list. When a row is bound, the point's status note is taken from the table, or set to "--"
 * when the table has no entry, and that note then drives the status text and color. Row clicks
 * report the current position to the listener.
 */
package com.welratec.btrackdriver.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.model.PointList;
import com.welratec.btrackdriver.model.StopInfo;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class TripPointAdapter extends RecyclerView.Adapter<TripPointAdapter.TripPointAdapterViewHolder> {

    private Context context;
    private ArrayList<PointList.PointDetail> points;
    /**
     * Keyed by the value of getStudentPointId. Points without an entry show no students and a "--"
     * status.
     */
    private Hashtable<Integer, StopInfo> details;
    /**
     * The number of the stop bound last, counted afresh from the top of the list on each bind.
     */
    private int stopCount;
    private OnPointClickListener listener;

    public interface OnPointClickListener {
        void onPointClick(int index);
    }

    public TripPointAdapter(Context context, OnPointClickListener listener) {
        this.context = context;
        this.points = new ArrayList<>();
        this.details = new Hashtable<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @Override
    public TripPointAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(TripPointAdapterViewHolder tripPointAdapterViewHolder, int i) {
        bindHolder(tripPointAdapterViewHolder, i);
    }

    /**
     * Uses the holder's current position rather than the position argument passed in.
     */
    public void bindHolder(TripPointAdapterViewHolder holder, int position) {
        holder.bindData(holder.getAdapterPosition());
    }

    /**
     * Stores the caller's list object itself, so a later clearPoints empties that same list.
     */
    public void setPoints(ArrayList<PointList.PointDetail> points) {
        stopCount = 0;
        this.points = points;
        notifyDataSetChanged();
    }

    public void setDetails(Hashtable<Integer, StopInfo> details) {
        stopCount = 0;
        this.details = details;
        notifyDataSetChanged();
    }

    public TripPointAdapterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context and attachToRoot false, so the RecyclerView attaches
        // the row itself.
        return new TripPointAdapterViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_trip_point, parent, false));
    }

    /**
     * A position outside the list throws, as ArrayList.get does.
     */
    public Object getItem(int pos) {
        return points.get(pos);
    }

    public void clearPoints() {
        if (points != null)
            points.clear();
        notifyDataSetChanged();
    }

    class TripPointAdapterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_point_name)
        TextView tvPointName;

        @BindView(R.id.tv_point_no)
        TextView tvPointNo;

        @BindView(R.id.tv_point_address)
        TextView tvPointAddress;

        @BindView(R.id.tv_total_students)
        TextView tvTotalStudents;

        @BindView(R.id.iv_trip_stop_icon)
        ImageView ivTripStopIcon;

        @BindView(R.id.tv_point_status)
        TextView tvPointStatus;

        TripPointAdapterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(TripPointAdapterViewHolder.this, itemView);

            // Set once per holder. getAdapterPosition is read at click time, so the reported index
            // follows the row if items move.
            itemView.setOnClickListener(view -> {
                if (listener != null)
                    listener.onPointClick(getAdapterPosition());
            });
        }

        private void bindData(int position) {
            String stopName = "";
            String students = "";
            PointList.PointDetail pointDetail = points.get(position);
            if (details.containsKey(pointDetail.getStudentPointId())) {
                // The status is written into the point object itself, so the note stays on the
                // list item and statusColor reads it from there.
                pointDetail.setNote(details.get(pointDetail.getStudentPointId()).getPointStatus());
                // The type label is appended to the point name below; without a table entry, both
                // the label and the students text stay empty strings.
                stopName = details.get(pointDetail.getStudentPointId()).getTypeLabel();
                students = details.get(pointDetail.getStudentPointId()).getStudents();
            } else {
                pointDetail.setNote("--");
            }
            tvPointName.setText(points.get(position).getPointName().concat(stopName));
            tvPointAddress.setText(points.get(position).getLocation());
            tvTotalStudents.setText(students);
            tvPointStatus.setTextColor(statusColor(pointDetail));
            // A null status from the table is shown as "--".
            tvPointStatus.setText(pointDetail.getNote() == null ? "--" : pointDetail.getNote());

            // Only the first "start" and the last "end" point get a flag; other points are numbered stops
            if (points.get(position).getPointName().equalsIgnoreCase("start")) {
                if (position != 0)
                    return;

                tvPointNo.setVisibility(View.GONE);
                ivTripStopIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_start_flag));

            } else if (points.get(position).getPointName().equalsIgnoreCase("end")) {
                if (position != points.size() - 1)
                    return;

                tvPointNo.setVisibility(View.GONE);
                ivTripStopIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_end_flag));

            } else {
                // A stop's number counts the stops up to it: start, A, B, end gives A the number 1
                // and B the number 2, however often and in whatever order rows are bound.
                stopCount = 0;
                // The sublist runs through the row itself, hence position + 1, so the current stop
                // counts toward its own number.
                for (PointList.PointDetail point : points.subList(0, position + 1))
                    if (!point.getPointName().equalsIgnoreCase("start") && !point.getPointName().equalsIgnoreCase("end")) ++stopCount;
                tvPointNo.setVisibility(View.VISIBLE);
                tvPointNo.setText(String.valueOf(stopCount));
                ivTripStopIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stoppage));

            }
        }

        /**
         * String.valueOf turns a null note into "null", which falls to the grey default instead of
         * failing in the switch. Any other text outside the three named statuses is grey too.
         */
        int statusColor (PointList.PointDetail pointDetail) {
            switch (String.valueOf(pointDetail.getNote())) {
                case "Missed":
                    return ContextCompat.getColor(context, R.color.colorAbsent);
                case "Visited":
                    return ContextCompat.getColor(context, R.color.colorVisitedMarker);
                case "Upcoming":
                    return ContextCompat.getColor(context, R.color.colorEnable);
                default:
                    return ContextCompat.getColor(context, R.color.colorLightGrey);
            }
        }
    }
}
