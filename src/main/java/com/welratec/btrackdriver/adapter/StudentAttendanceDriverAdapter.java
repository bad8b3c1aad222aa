/*
 * Renders a stop's students so the driver can mark attendance, remove rows and see each student's
 * action. setStudents sorts the given list by rank and shows it. getItemViewType maps each
 * student's sort order to a row kind, which decides whether a tap toggles attendance, whether the
 * close icon shows and whether the additional-student label appears. Taps and removals go to the
 * DriverAttendanceListener. The adapter never sets a student's selected flag itself, so the
 * checkbox changes only after the model changes and the rows redraw. notifyAllChecked and
 * isAllChecked test whether every student is selected.
 */
package com.welratec.btrackdriver.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.callback.DriverAttendanceListener;
import com.welratec.btrackdriver.extra.AppPreferences;
import com.welratec.btrackdriver.extra.MapMarkerUtils;
import com.welratec.btrackdriver.model.TripStudents.StudentInfo;
import de.hdodenhof.circleimageview.CircleImageView;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;
import java.util.Collections;

public class StudentAttendanceDriverAdapter extends RecyclerView.Adapter<StudentAttendanceDriverAdapter.ViewHolder> {

    private Context context;
    private ArrayList<StudentInfo> students;
    private DriverAttendanceListener listener;
    private AppPreferences preferences;


    public StudentAttendanceDriverAdapter(Context context) {
        this.context = context;
        this.students = new ArrayList<>();
        this.preferences = new AppPreferences(context);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public int getItemViewType(int position) {

        // 0: checkable item, 1: cancellable item, 2: additional item
        int layType;
        // Sort orders 0, 1 and 2 map to themselves. Any other value, such as 5 or -1, becomes 0,
        // so that row is checkable.
        switch (students.get(position).getSortOrder()) {
            case 0:
                layType = 0;
                break;

            case 1:
                layType = 1;
                break;

            case 2:
                layType = 2;
                break;

            default:
                layType = 0;
                break;
        }
        return layType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every kind. The kinds differ only in what onBindViewHolder shows and
        // wires.
        View view = LayoutInflater.from(context).inflate(R.layout.lay_student_detail_child, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public void setListener(DriverAttendanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final StudentInfo studentInfo = students.get(position);


        switch (getItemViewType(position)) {
            case 0:
                holder.tvAdditionalStudent.setVisibility(View.GONE);
                // The listener gets the opposite of the box's current state, so an unchecked box
                // reports true. The box itself updates only after the student's selected flag
                // changes and the row is rebound.
                holder.itemView.setOnClickListener((v) -> {
                    boolean isNotVisited = !holder.chkAttendance.isChecked();
                    if (listener != null) {
                        listener.onAttendanceChanged(studentInfo, isNotVisited);
                    }
                });

                // INVISIBLE keeps the icon's space, so this row lines up with rows that show the
                // icon.
                holder.ivClose.setVisibility(View.INVISIBLE);
                break;

            case 1:
                // Among the cancellable rows, only rank 1 offers the close icon.
                if (studentInfo.getRank() == 1) {
                    holder.ivClose.setVisibility(View.VISIBLE);
                } else {
                    holder.ivClose.setVisibility(View.INVISIBLE);
                }
                holder.tvAdditionalStudent.setVisibility(View.GONE);
                // Rows of this kind ignore taps, so attendance can change only on checkable rows.
                holder.itemView.setOnClickListener(null);
                break;

            case 2:
                holder.ivClose.setVisibility(View.VISIBLE);
                // Kind 2 is the only kind that shows the additional-student label.
                if (holder.tvAdditionalStudent.getVisibility() == View.GONE) {
                    holder.tvAdditionalStudent.setVisibility(View.VISIBLE);
                }
                holder.itemView.setOnClickListener(null);
                break;
        }

        holder.chkAttendance.setChecked(studentInfo.isSelected());
        holder.tvStudentname.setText(studentInfo.getFirstName().concat(" " + studentInfo.getLastName()));
        holder.tvClassName.setText(studentInfo.getClassName().concat(" " + context.getString(R.string.standard)));
        holder.tvDivName.setText(studentInfo.getDivision().concat(" " + context.getString(R.string.division)));
        holder.tvAddress.setText(studentInfo.getAddress());
        holder.ivStudent.setBorderColor(attendanceColor(studentInfo));
        holder.tvStudentStatus.setTextColor(attendanceColor(studentInfo));
        holder.tvStudentStatus.setVisibility(statusVisibility(studentInfo));
        holder.tvStudentStatus.setText(statusText(studentInfo));
        holder.tvTripType.setText(studentInfo.getAction());
        // Selected rows with action "Drop" in any case use colorUnvisitedMarker, other selected
        // rows use colorEnable, and unselected rows use colorLightGrey. For example, a selected
        // "Pick" row is colorEnable.
        holder.tvTripType.setTextColor(ContextCompat.getColor(context, studentInfo.isSelected() ? studentInfo.getAction().equalsIgnoreCase("Drop") ? R.color.colorUnvisitedMarker : R.color.colorEnable : R.color.colorLightGrey));
        MapMarkerUtils.loadProfileImage(context, holder.ivStudent, studentInfo.getFirstName(), String.valueOf(studentInfo.getImageId()));


        // Passes the position this row was bound at and the list the adapter shows. A removal from
        // that list appears once the adapter is notified.
        holder.ivClose.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onStudentRemoved(position, students, studentInfo);
            }
        });
    }

    /**
     * Other trip wins over other point, and a student in neither group gets black.
     */
    private int attendanceColor(StudentInfo studentInfo) {
        int color;

        if (studentInfo.isOtherTripStudent()) {
            color = R.color.colorAbsent;
        } else if (studentInfo.isOtherPointStudent()) {
            color = R.color.colorEnable;
        } else {
            color = R.color.colorBlack;
        }
        return ContextCompat.getColor(context, color);
    }

    private int statusVisibility(StudentInfo studentInfo) {
        int status;

        if (studentInfo.isOtherTripStudent()) {
            status = View.VISIBLE;
        } else if (studentInfo.isOtherPointStudent()) {
            status = View.VISIBLE;
        } else {
            status = View.GONE;
        }
        return status;
    }

    /**
     * A student in neither group gets an empty string, which matches the label that
     * statusVisibility hides.
     */
    private String statusText(StudentInfo studentInfo) {
        String statusText = "";

        if (studentInfo.isOtherTripStudent()) {
            statusText = context.getString(R.string.student_enter_in_wrong_bus);
        } else if (studentInfo.isOtherPointStudent()) {
            statusText = studentInfo.getAction().equalsIgnoreCase("Drop") ? context.getString(R.string.student_step_out_at_another_location) : context.getString(R.string.student_step_in_at_another_location);
        }
        return statusText;
    }

    /**
     * Sorts the caller's list in place by rank compared as numbers, then keeps that list, so clear()
     * empties it too.
     */
    public void setStudents(ArrayList<StudentInfo> students) {
        this.students = students;
        // Integer.compare avoids overflow on extreme ranks. Collections.sort is stable, so
        // students with equal ranks keep their given order.
        Collections.sort(students, (studentInfo, t1) -> Integer.compare(studentInfo.getRank(), t1.getRank()));
        notifyDataSetChanged();
    }

    public void clear() {
        this.students.clear();
        notifyDataSetChanged();
    }

    /**
     * The loop stops at the first unselected student, so the count equals the size only when all
     * are selected. For example, selected, selected, unselected stops at 2 of 3 and reports false,
     * while an empty list reports true. The listener is called without a null check, so
     * setListener must run first.
     */
    public void notifyAllChecked() {
        ArrayList<Boolean> boolItems = new ArrayList<>();

        for (StudentInfo studentInfo : students) {
            if (studentInfo.isSelected()) {
                boolItems.add(studentInfo.isSelected());
            } else {
                break;
            }
        }
        listener.onAllChecked(boolItems.size() == students.size());
    }

    /**
     * Uses the same test as notifyAllChecked, but an empty list gives false, so an empty stop
     * never counts as all checked.
     */
    public boolean isAllChecked() {
        ArrayList<Boolean> boolItems = new ArrayList<>();

        for (StudentInfo studentInfo : students) {
            if (studentInfo.isSelected()) {
                boolItems.add(studentInfo.isSelected());
            } else {
                break;
            }
        }
        return students.size() > 0 && boolItems.size() == students.size();
    }

    /**
     * Static, so it keeps no adapter reference. The checkbox is made visible once here, and no
     * bind hides it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_student)
        CircleImageView ivStudent;
        @BindView(R.id.tv_studentname)
        TextView tvStudentname;
        @BindView(R.id.tv_class_name)
        TextView tvClassName;
        @BindView(R.id.tv_div_name)
        TextView tvDivName;
        @BindView(R.id.tv_address)
        TextView tvAddress;
        @BindView(R.id.constraintLayout)
        ConstraintLayout constraintLayout;
        @BindView(R.id.lay_start_trip)
        CardView layStartTrip;
        @BindView(R.id.tv_student_status)
        TextView tvStudentStatus;
        @BindView(R.id.tv_addition_student)
        TextView tvAdditionalStudent;
        @BindView(R.id.chk_attendance)
        AppCompatCheckBox chkAttendance;
        @BindView(R.id.iv_close)
        ImageView ivClose;
        @BindView(R.id.tv_trip_type)
        TextView tvTripType;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // The border colour is left to onBindViewHolder, which sets it from attendanceColor on
            // every bind.
            ivStudent.setBorderWidth(3);
            ivStudent.setBorderOverlay(true);
            chkAttendance.setVisibility(View.VISIBLE);
        }
    }
}
