/*
 * Shows a list of trips as RecyclerView rows, each giving the trip name, bus number, pickup and
 * drop start and end times, their durations, the student count, P and D icons and the scheduled
 * weekdays. setTrips swaps in a new list and clearTrips empties it, and both are followed by a
 * full refresh; the row count follows the current list. RecyclerView calls onCreateViewHolder to
 * inflate a row and bind its views through ButterKnife, then onBindViewHolder. That call fills the
 * row from the trip at the holder's position and sets a click handler that reports that position
 * to the listener.
 */
package com.welratec.btrackdriver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;

public class TripOverviewAdapter extends RecyclerView.Adapter<TripOverviewAdapter.ViewHolder> {

    private Context context;
    /**
     * Starts empty. setTrips replaces it with the caller's list object itself, so a later
     * clearTrips empties that same list.
     */
    private ArrayList<TripInfo.TripDetail> trips;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private OnTripClickListener listener;

    public interface OnTripClickListener {
        void onTripClick(int position);
    }

    public TripOverviewAdapter (Context context, OnTripClickListener listener) {
        this.context = context;
        this.trips = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * The position comes from the holder rather than the argument, and it is read again at click
     * time, so a click reports where the row is at that moment, not where it was when bound.
     */
    public void bindHolder(ViewHolder holder, int position) {
        holder.bindData(holder.getAdapterPosition());
        // Each bind installs a new click handler, replacing the one left on a recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTripClick(holder.getAdapterPosition());
            }
        });
    }

    public void setTrips (ArrayList<TripInfo.TripDetail> trips) {
        this.trips = trips;
        // No changed item ranges are known, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while
        // still applying the parent's layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_overview_child, parent, false));
    }

    public void clearTrips () {
        // The null check covers a null list handed to setTrips.
        if (trips != null)
            trips.clear();
        notifyDataSetChanged();
    }

    /**
     * Non-static, so bindData can read the adapter's trips and context directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_trip_name)
        TextView tvTripName;

        @BindView(R.id.tv_pickup_departure)
        TextView tvPickupDeparture;

        @BindView(R.id.tv_pickup_arrival)
        TextView tvPickUpArrival;

        @BindView(R.id.tv_drop_departure)
        TextView tvDropDeparture;

        @BindView(R.id.tv_drop_arrival)
        TextView tvDropArrival;

        @BindView(R.id.tv_pickup_duration)
        TextView tvPickUpDuration;

        @BindView(R.id.tv_drop_duration)
        TextView tvDropDuration;

        @BindView(R.id.tv_total_students)
        TextView tvTotalStudents;

        @BindView(R.id.iv_trip_type_pickup)
        ImageView ivTripTypePickup;

        @BindView(R.id.iv_trip_type_drop)
        ImageView ivTripTypeDrop;

        @BindView(R.id.rb_mon)
        RadioButton rbMon;

        @BindView(R.id.rb_tue)
        RadioButton rbTue;

        @BindView(R.id.rb_wed)
        RadioButton rbWed;

        @BindView(R.id.rb_thu)
        RadioButton rbThu;

        @BindView(R.id.rb_fri)
        RadioButton rbFri;

        @BindView(R.id.rb_sat)
        RadioButton rbSat;

        @BindView(R.id.rb_sun)
        RadioButton rbSun;

        @BindView(R.id.tv_bus_no)
        TextView tvBusNo;

        ViewHolder(View itemView) {
            super(itemView);
            // Fills every @BindView field below; a view missing from lay_overview_child makes this
            // throw.
            ButterKnife.bind(ViewHolder.this, itemView);
        }

        private void bindData(int position) {
            tvTripName.setText(trips.get(position).getTripName());
            tvBusNo.setText(trips.get(position).getVehicleNo());
            tvPickupDeparture.setText(DeviceUtils.formatTime(trips.get(position).getTripStartTime()));
            tvPickUpArrival.setText(DeviceUtils.formatTime(trips.get(position).getTripEndTime()));
            tvDropDeparture.setText(DeviceUtils.formatTime(trips.get(position).getDropTripStartTime()));
            tvDropArrival.setText(DeviceUtils.formatTime(trips.get(position).getDropTripEndTime()));
            tvPickUpDuration.setText(trips.get(position).getTripDuration());
            tvDropDuration.setText(trips.get(position).getTripDurationDrop());
            // The count goes through String.valueOf so that setText always receives text.
            tvTotalStudents.setText(String.valueOf(trips.get(position).getNoOfStudents()));
            // Both icons are rebuilt from a letter and a color on every bind.
            ivTripTypePickup.setImageDrawable(DeviceUtils.buildTextIcon("P", context, R.color.colorPickup));
            ivTripTypeDrop.setImageDrawable(DeviceUtils.buildTextIcon("D", context, R.color.colorDrop));

            // All seven buttons are reset first because a recycled row still shows the previous
            // trip's days. Only the days listed for this trip are then checked and enabled.
            clearDays();
            // For schedule days [2, 4, 6], Monday, Wednesday and Friday end up checked and
            // enabled, and the other four stay unchecked and disabled.
            for (int i = 0; i < trips.get(position).getScheduleDays().size(); i++)
                checkDay(trips.get(position).getScheduleDays().get(i));
        }

        // Day numbers run from 1 (Sunday) to 7 (Saturday)
        private void checkDay (int day) {
            // A number outside the seven cases matches nothing and leaves every button as
            // clearDays set it.
            switch (day) {
                case 1:
                    rbSun.setChecked(true);
                    rbSun.setEnabled(true);
                    break;
                case 2:
                    rbMon.setChecked(true);
                    rbMon.setEnabled(true);
                    break;
                case 3:
                    rbTue.setChecked(true);
                    rbTue.setEnabled(true);
                    break;
                case 4:
                    rbWed.setChecked(true);
                    rbWed.setEnabled(true);
                    break;
                case 5:
                    rbThu.setChecked(true);
                    rbThu.setEnabled(true);
                    break;
                case 6:
                    rbFri.setChecked(true);
                    rbFri.setEnabled(true);
                    break;
                case 7:
                    rbSat.setChecked(true);
                    rbSat.setEnabled(true);
                    break;
            }
        }

        /**
         * Each day is both unchecked and disabled, so only checkDay can turn a day back on.
         */
        private void clearDays() {
            rbMon.setChecked(false);
            rbMon.setEnabled(false);
            rbTue.setChecked(false);
            rbTue.setEnabled(false);
            rbWed.setChecked(false);
            rbWed.setEnabled(false);
            rbThu.setChecked(false);
            rbThu.setEnabled(false);
            rbFri.setChecked(false);
            rbFri.setEnabled(false);
            rbSat.setChecked(false);
            rbSat.setEnabled(false);
            rbSun.setChecked(false);
            rbSun.setEnabled(false);
        }
    }
}
