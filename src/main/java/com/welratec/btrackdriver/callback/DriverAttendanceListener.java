/*
 * Receives the driver attendance adapter's events: a row tap with the inverted checkbox state, a
 * close-icon removal with the row's position and the shown list, and the all-selected result.
 */
package com.welratec.btrackdriver.callback;

import com.welratec.btrackdriver.model.TripStudents;

import java.util.ArrayList;

public interface DriverAttendanceListener {
    void onAttendanceChanged(TripStudents.StudentInfo item, boolean isClicked);

    void onStudentRemoved(int position, ArrayList<TripStudents.StudentInfo> studentInfoArrayList, TripStudents.StudentInfo studentInfo);

    void onAllChecked(boolean isPresent);
}
