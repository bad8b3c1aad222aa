/*
 * Renders a stop's students as read-only attendance rows. setData supplies the list together with
 * the stop status and the trip's type and phase, and onBindViewHolder reads all of these for every
 * row. setStatus changes only the status and redraws. Each row shows name, class, division,
 * address and photo, plus a coloured border and label for a student from another trip or point. It
 * also shows a present, absent or not-attended mark that depends on the stop status.
 */
package com.welratec.btrackdriver.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welratec.btrackdriver.extra.MapMarkerUtils;
import com.welratec.btrackdriver.model.TripStudents.StudentInfo;
import de.hdodenhof.circleimageview.CircleImageView;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;

public class StudentAttendanceAdapter extends RecyclerView.Adapter<StudentAttendanceAdapter.ViewHolder> {

    private Context context;
    private ArrayList<StudentInfo> students;
    /**
     * Has no default, so setData or setStatus must set it before any row binds. A null here throws
     * on the first equalsIgnoreCase.
     */
    private String status;
    /**
     * The empty defaults keep the drop-and-start check false until setData runs.
     */
    private String tripType = "";
    private String tripPhase = "";


    public StudentAttendanceAdapter(Context context) {
        this.context = context;
        this.students = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lay_student_detail_overview, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StudentInfo studentInfo = students.get(position);
        // getStudentWasLabel is appended with no space, unlike the last name.
        holder.tvStudentName.setText(studentInfo.getFirstName().concat(" " + studentInfo.getLastName()).concat(studentInfo.getStudentWasLabel()));
        holder.tvClassName.setText(studentInfo.getClassName().concat(" " + context.getString(R.string.standard)));
        holder.tvDivName.setText(studentInfo.getDivision().concat(" " + context.getString(R.string.division)));

        holder.tvAddress.setText(studentInfo.getAddress());
        MapMarkerUtils.loadProfileImage(context, holder.ivStudent, studentInfo.getFirstName(), String.valueOf(studentInfo.getImageId()));

        // The border and the label share one colour, checked in order: other trip, then other
        // point, then black. A student flagged both ways therefore counts as other trip.
        holder.ivStudent.setBorderColor(attendanceColor(studentInfo));
        holder.tvStudentStatus.setTextColor(attendanceColor(studentInfo));
        holder.tvStudentStatus.setText(statusText(studentInfo));


        // Removes the card's shadow on every bind.
        holder.layStartTrip.setCardElevation(0f);
        int statusColor = studentInfo.isPresent() ? R.color.colorEnable : R.color.colorAbsent;
        // An "Upcoming" stop, in any case, shows grey not-attended text. Otherwise a present
        // student gets colorEnable and an absent one gets colorAbsent. For example, status
        // "Visited" with an absent student gives the absent string in colorAbsent.
        holder.tvAttendance.setTextColor(ContextCompat.getColor(context, status.equalsIgnoreCase("Upcoming") ? R.color.colorLightGrey : statusColor));
        holder.tvAttendance.setText(status.equalsIgnoreCase("Upcoming") ? context.getString(R.string.not_attend) : studentInfo.isPresent() ? context.getString(R.string.present) : context.getString(R.string.absent));
        holder.ivAttendance.setImageResource(attendanceIcon(studentInfo));

        // On a drop trip in its start phase, the other-trip and other-point label is hidden for
        // every row. Otherwise statusVisibility decides.
        boolean stepInFromAnotherBus = tripType.equalsIgnoreCase("drop") && tripPhase.equalsIgnoreCase("start");
        holder.tvStudentStatus.setVisibility(stepInFromAnotherBus ? View.GONE : statusVisibility(studentInfo));

    }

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

    /**
     * A student in neither group gets GONE, which matches the empty text that statusText returns
     * for them.
     */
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
     * A student from another point gets the step-out text when their action is "drop" in any case,
     * and the step-in text otherwise.
     */
    private String statusText(StudentInfo studentInfo) {
        String statusText = "";

        if (studentInfo.isOtherTripStudent()) {
            statusText = context.getString(R.string.student_enter_in_wrong_bus);
        } else if (studentInfo.isOtherPointStudent()) {
            statusText = studentInfo.getAction().equalsIgnoreCase("drop") ? context.getString(R.string.student_step_out_at_another_location) : context.getString(R.string.student_step_in_at_another_location);
        }
        return statusText;
    }

    private int attendanceIcon(StudentInfo studentInfo) {
        // Upcoming stops have no attendance yet; visited and missed stops show present or absent
        int resId;

        // Matches case exactly, unlike the text in onBindViewHolder. So "visited" in lower case
        // falls to default and shows the not-attended icon.
        switch (status) {
            case "Upcoming":
                resId = R.drawable.ic_not_attend;
                break;

            case "Visited":
            case "Missed":

                if (studentInfo.isPresent()) {
                    resId = R.drawable.ic_verified_blue;
                } else {
                    resId = R.drawable.ic_absent;
                }
                break;

            default:
                resId = R.drawable.ic_not_attend;
                break;
        }
        return resId;
    }

    /**
     * Keeps the same students and redraws every row with the new status.
     */
    public void setStatus(String status) {
        this.status = status;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list instead of copying it, so clear() empties that list too.
     */
    public void setData(ArrayList<StudentInfo> students,
                        String status,
                        String tripType,
                        String tripPhase) {
        this.status = status;
        this.tripPhase = tripPhase;
        this.tripType = tripType;
        this.students = students;
        notifyDataSetChanged();
    }

    public void clear() {
        this.students.clear();
        notifyDataSetChanged();
    }

    /**
     * Static, so it holds no adapter reference. The black border set here is replaced on each bind
     * by attendanceColor.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_student)
        CircleImageView ivStudent;
        @BindView(R.id.tv_studentname)
        TextView tvStudentName;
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
        @BindView(R.id.tv_attendance)
        TextView tvAttendance;
        @BindView(R.id.iv_attendance)
        AppCompatImageView ivAttendance;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            ivStudent.setBorderColor(Color.BLACK);
            ivStudent.setBorderOverlay(true);
            ivStudent.setBorderWidth(5);
        }

    }
}
