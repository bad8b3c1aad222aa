/*
 * Shows the students for one stop of a trip and records their attendance with the server in four
 * ways: tapping rows, a select-all box, adding a student from a search screen, or scanning QR
 * codes in a bottom-sheet camera. onResume reads the trip, point, point name, trip type and edit
 * flag from the intent. It then loads either the stop's list or the trip's start/end list, and
 * handleStudentsResponse fills the header and the adapter. Scans and search results go through
 * searchStudent, which resolves the student on the server and passes a marking to markAttendance,
 * sometimes after a drop confirmation dialog. The students list, the searchedStudents working copy
 * and scannedIds are shared across these callbacks, and every network result is observed on the
 * main thread.
 */
package com.welratec.btrackdriver.ui.activity;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.Result;
import com.welratec.btrackdriver.adapter.StudentAttendanceDriverAdapter;
import com.welratec.btrackdriver.network.ApiResponse;
import com.welratec.btrackdriver.callback.DriverAttendanceListener;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.model.TripStudents;
import com.welratec.btrackdriver.model.TripStudents.StudentInfo;
import com.welratec.btrackdriver.widget.BaseActivity;
import com.welratec.btrackdriver.widget.UserLockBottomSheetBehavior;
import com.welratec.schoolbusdriver.R;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Acts as its own click listener, as the adapter's DriverAttendanceListener and as the scanner's
 * result handler, so row actions, buttons and decoded QR codes all come back into this activity.
 */
public class StudentAttendance extends BaseActivity
    implements View.OnClickListener, DriverAttendanceListener, ZXingScannerView.ResultHandler {

  @BindView(R.id.rv_student_list) RecyclerView rvStudentList;
  @BindView(R.id.cl_all) ConstraintLayout clAll;
  @BindView(R.id.chk_all) AppCompatCheckBox chkAll;
  @BindView(R.id.iv_back) ImageView ivBack;
  @BindView(R.id.btn_submit) Button btnSubmit;
  @BindView(R.id.iv_qr_code) ImageView ivQrCode;
  @BindView(R.id.tv_no_data) TextView tvNoData;
  @BindView(R.id.view_qr_scanner) ZXingScannerView viewQrScanner;
  @BindView(R.id.toolbar_scanner) Toolbar toolbarScanner;
  @BindView(R.id.bottom_scanner) ConstraintLayout bottomScanner;
  @BindView(R.id.tv_title_stop_name) TextView tvTitleStopName;
  @BindView(R.id.tv_title_address) TextView tvTitleAddress;
  @BindView(R.id.tv_title_total_student_label) TextView tvTitleTotalStudentLabel;
  @BindView(R.id.tv_students) TextView tvStudents;
  @BindView(R.id.fab_add_student) FloatingActionButton fabAddStudent;
  @BindView(R.id.tv_add_student) TextView tvAddStudent;

  /**
   * Created in setupViews; each list change is pushed into it with setStudents.
   */
  private StudentAttendanceDriverAdapter adapter;
  /**
   * students is the list the screen shows and the one that select-all and marking iterate.
   * searchedStudents is a fresh copy of it made in searchStudent, sometimes with one student
   * appended; markAttendance takes it over and adopts it on success.
   */
  private ArrayList<TripStudents.StudentInfo> students, searchedStudents;
  private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
  /**
   * The last searched id or scanned code, kept so the server error retry dialog can repeat the
   * same search. handleResult sets studentName to the scanned code and clears studentId, and
   * onActivityResult does the reverse.
   */
  private String studentName = null, studentId = null;
  private String[] cameraPermissions = new String[] { android.Manifest.permission.CAMERA };
  /**
   * Scanned codes whose marking the server accepted. It is cleared whenever onResume switches to a
   * different point, and it is matched against each student's tag to keep scanned students out of
   * select-all.
   */
  private ArrayList<String> scannedIds;
  private int tripId;
  /**
   * lastPointId remembers the point last loaded, so onResume reloads only when the intent names a
   * different point. Both start at 0, so a point id of 0 does not trigger a load.
   */
  private int pointId, lastPointId;
  private String pointName = "";
  private String tripType = "";
  /**
   * When true, the next successful load copies each student's attend flag into the selection and
   * sets the select-all box. handleStudentsResponse then resets it to false, and onResume reads it
   * from the intent again on each resume.
   */
  private boolean isEdit;
  /**
   * One toast instance is reused for repeated duplicate scans and is cancelled once a new code
   * comes in.
   */
  private Toast alreadyScannedToast;

  /**
   * Must run after ButterKnife.bind, since it wires the bound views. It also creates students and
   * scannedIds before onResume first uses them.
   */
  private void setupViews() {
    adapter = new StudentAttendanceDriverAdapter(this);
    rvStudentList.setLayoutManager(new LinearLayoutManager(this));
    rvStudentList.setAdapter(adapter);
    btnSubmit.setOnClickListener(this);
    ivBack.setOnClickListener(this);
    fabAddStudent.setOnClickListener(this);
    students = new ArrayList<>();
    adapter.setListener(this);

    bottomSheetBehavior = UserLockBottomSheetBehavior.from(bottomScanner);
    // A peek height of 0 hides the collapsed sheet entirely, so collapsed means the scanner is off
    // screen.
    bottomSheetBehavior.setPeekHeight(0);
    bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onSlide(View bottomSheet, float slideOffset) {

      }

      @Override
      public void onStateChanged(View bottomSheet, int newState) {

        // Collapsing releases the camera. Expanding registers this activity again as the result
        // handler and opens the camera with autofocus.
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
          viewQrScanner.stopCamera();
        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
          viewQrScanner.setResultHandler(StudentAttendance.this);
          viewQrScanner.startCamera();
          viewQrScanner.setAutoFocus(true);
        }
      }
    });
    scannedIds = new ArrayList<>();

    btnSubmit.setOnClickListener(this);
    clAll.setOnClickListener(this);

    // The scanner toolbar's navigation goes through onBackPressed, which collapses an open sheet
    // before it would leave the screen.
    toolbarScanner.setNavigationOnClickListener(view -> {
      onBackPressed();
    });
  }

  /**
   * With camera permission the sheet is expanded and its callback starts the camera. Otherwise
   * request code 1 is sent, and onRequestPermissionsResult opens the scanner once permission is
   * granted.
   */
  @OnClick(R.id.iv_qr_code) public void onViewClicked() {
    if (DeviceUtils.hasPermissions(this, cameraPermissions)) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    } else {
      requestCameraPermission();
    }
  }

  private void requestCameraPermission() {
    ActivityCompat.requestPermissions(this, cameraPermissions, 1);
  }

  /**
   * Not cancelable, so the driver must either retry the list load or close the screen with
   * finish().
   */
  private void showLoadErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setMessage(getString(R.string.server_is_out_of_reach_please_try_again_later)).setCancelable(false);
    // Retry chooses the loader as onResume does: a pickup trip's "end" or a drop trip's "start"
    // loads the start/end list and hides the add button.
    builder.setPositiveButton(R.string.re_try, (dialogInterface, which) -> {
      if (pointName != null) {
        if ((tripType.equalsIgnoreCase("pickup") && pointName.equalsIgnoreCase("end"))
            || (tripType.equalsIgnoreCase("drop") && pointName.equalsIgnoreCase("start"))) {
          fabAddStudent.setVisibility(View.INVISIBLE);
          tvAddStudent.setVisibility(View.INVISIBLE);
          loadStartEndPointList();
        } else {
          fabAddStudent.setVisibility(View.VISIBLE);
          tvAddStudent.setVisibility(View.VISIBLE);
          loadStudentsOnPoint();
        }
      } else {
        // Without a point name, the stop's own list is loaded.
        loadStudentsOnPoint();
      }
      dialogInterface.dismiss();
    });
    builder.setNegativeButton(R.string.close, (dialogInterface, which) -> {
      dialogInterface.dismiss();
      finish();
    });
    AlertDialog alert = builder.create();
    alert.setTitle(getString(R.string.server_unreachable));
    alert.show();
  }

  /**
   * Retries searchStudent with the stored studentId and studentName, so a failed scan or search is
   * repeated with the same key.
   */
  private void showServerErrorRetryDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setMessage(getString(R.string.server_is_out_of_reach_please_try_again_later)).setCancelable(false);
    builder.setPositiveButton(R.string.re_try, (dialogInterface, which) -> {
      searchStudent(studentId, studentName);
      dialogInterface.dismiss();
    });
    builder.setNegativeButton(R.string.close, (dialogInterface, which) -> {
      dialogInterface.dismiss();
      finish();
    });
    AlertDialog alert = builder.create();
    alert.setTitle(getString(R.string.server_unreachable));
    alert.show();
  }

  /**
   * False at a pickup trip's end point and at any drop-trip point other than start, since && binds
   * tighter than ||. For example, tripType "drop" with pointName "stop3" gives false, while
   * "pickup" with "start" gives true. searchStudent uses false to refuse a scanned student who is
   * not already listed.
   */
  private boolean isAttendanceAllowed() {
    return !(tripType.equalsIgnoreCase("pickup")
        && pointName.equalsIgnoreCase("end")
        || tripType.equalsIgnoreCase("drop")
        && !pointName.equalsIgnoreCase("start"));
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        // Both branches finish. When AppConstants.active is false, the flag is set and Main is
        // started with CLEAR_TOP, which clears any activities above an existing Main.
        if(AppConstants.active) {
          finish();
        } else {
          finish();
          AppConstants.active = true;
          Intent intent = new Intent(StudentAttendance.this, Main.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        break;
      case R.id.fab_add_student:
        // Request code 2 is what onActivityResult matches to pick up the chosen student.
        Intent intent1 = new Intent(StudentAttendance.this, SearchStudent.class);
        intent1.putExtra("point_id", pointId);
        intent1.putExtra("tripId", tripId);
        startActivityForResult(intent1, 2);
        break;
      case R.id.cl_all:
        // Passes the opposite of the box's current state, so a tap asks to mark everyone when the
        // box is unchecked and to unmark when it is checked.
        toggleSelectAll(!chkAll.isChecked());
        break;
    }
  }

  /**
   * Fetches the students assigned to pointId on tripId. The adapter is cleared first so rows of
   * the previous point are not shown while the request runs.
   */
  public void loadStudentsOnPoint() {
    if (isNetworkAvailable()) {
      tvNoData.setVisibility(View.INVISIBLE);
      showProgress(true);
      if (adapter != null) {
        adapter.clear();
      }
      getApiService().getTripStudents("getStudentsOnPoint", pointId, tripId)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new SingleObserver<ApiResponse<TripStudents>>() {
            @Override public void onSubscribe(Disposable d) {

            }

            @Override public void onSuccess(ApiResponse<TripStudents> apiResponse) {
              showProgress(false);
              handleStudentsResponse(apiResponse);
            }

            // A failed request shows the retry/close dialog and the empty-state text together.
            @Override public void onError(Throwable e) {
              showLoadErrorDialog();
              tvNoData.setVisibility(View.VISIBLE);
              showProgress(false);
            }
          });
    } else {
      // When isNetworkAvailable() is false, this shows the no-internet toast and the load error dialog.
      showLongToast(getString(R.string.no_internet));
      showLoadErrorDialog();
    }
  }

  /**
   * Fetches the trip-wide start/end attendance list, keyed only by tripId. It is used at a
   * pickup's end point or a drop's start point.
   */
  public void loadStartEndPointList() {
    if (isNetworkAvailable()) {
      tvNoData.setVisibility(View.INVISIBLE);
      showProgress(true);
      if (adapter != null) {
        adapter.clear();
      }
      getApiService().getActualTripStudents("startPointEndPointAttendanceList", tripId)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new SingleObserver<ApiResponse<TripStudents>>() {
            @Override public void onSubscribe(Disposable d) {

            }

            @Override public void onSuccess(ApiResponse<TripStudents> apiResponse) {
              showProgress(false);
              handleStudentsResponse(apiResponse);
            }

            @Override public void onError(Throwable e) {
              showLoadErrorDialog();
              tvNoData.setVisibility(View.VISIBLE);
              showProgress(false);
            }
          });
    } else {
      // The dialog's retry picks this loader again from tripType and pointName.
      showLongToast(getString(R.string.no_internet));
      showLoadErrorDialog();
    }
  }

  /**
   * Any exception thrown while reading the response is caught and printed, so the screen keeps
   * whatever state it had reached.
   */
  public void handleStudentsResponse(ApiResponse<TripStudents> response) {
    try {
      if (response != null) {
        if (response.getResult().equalsIgnoreCase("SUCCESS")) {
          TripStudents tripStudents = response.getData();
          // The select-all row is offered only at a pickup's end point or a drop's start point,
          // and not while editing. The trip type here comes from the response's point info, not
          // from the intent.
          if (pointName != null) {
            if ((tripStudents.getPointInfo().getTripType().equalsIgnoreCase("pickup")
                && pointName.equalsIgnoreCase("end"))) {
              fabAddStudent.setVisibility(View.INVISIBLE);
              tvAddStudent.setVisibility(View.INVISIBLE);
              if (!isEdit) {
                clAll.setVisibility(View.VISIBLE);
              }
            } else if (tripStudents.getPointInfo().getTripType().equalsIgnoreCase("drop")
                && pointName.equalsIgnoreCase("start")) {
              if (!isEdit) {
                clAll.setVisibility(View.VISIBLE);
              }
            } else {
              clAll.setVisibility(View.GONE);
            }
          }
          // The header is the reached string, a space and the point name from the response.
          tvTitleStopName.setText(getString(R.string.reached).concat(" " + tripStudents.getPointInfo().getPointName()));
          tvTitleAddress.setText(tripStudents.getPointInfo().getPointAddress());

          tvTitleTotalStudentLabel.setText(getString(R.string.total_pickup_drop_students)
              .concat(" : " + response.getData().getStudentInfo().size()));
          // An empty list only shows the no-data text. students keeps its previous contents while
          // the adapter stays cleared by the loader.
          if (response.getData().getStudentInfo().size() > 0) {
            tvNoData.setVisibility(View.INVISIBLE);
            students = tripStudents.getStudentInfo();
            // In edit mode each row's selection mirrors the server's attend flag, and the box is
            // checked only if every student attended. For example, attend flags true, true, false
            // leave it unchecked.
            if (isEdit) {
              boolean isSelectAll = true;
              for (StudentInfo studentInfo : students) {
                studentInfo.setSelected(studentInfo.isAttend());
                // Attended students are sorted to the top
                studentInfo.setSortOrder(studentInfo.isAttend() ? 1 : 0);
              }
              for (StudentInfo studentInfo : students) {
                if (!studentInfo.isAttend()) {
                  isSelectAll = false;
                  break;
                }
              }
              chkAll.setChecked(isSelectAll);
              // Cleared so that a later reload in this activity shows the server state without
              // applying the edit setup again.
              isEdit = false;
            }

            adapter.setStudents(students);
          } else {
            tvNoData.setVisibility(View.VISIBLE);
          }
        } else {
          showLoadErrorDialog();
          tvNoData.setVisibility(View.VISIBLE);
        }
      } else {
        showLoadErrorDialog();
        tvNoData.setVisibility(View.VISIBLE);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Looks a student up by id from the search screen (scannedId null) or by scanned code (studentId
   * null), sending pointId, tripId and the stored driver id. It builds searchedStudents as a copy
   * of students that shares the same StudentInfo objects, and collects their ids and sort orders
   * for the checks below.
   */
  public void searchStudent(String studentId, String scannedId) {
    if (isNetworkAvailable()) {
      showProgress(true);
      getApiService().getStudentsList("getStudentInformationByNameOrId",
          null,
          String.valueOf(pointId),
          studentId,
          scannedId,
          tripId,
          String.valueOf(getPreferences().getInt("driverid")))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new SingleObserver<ApiResponse<ArrayList<StudentInfo>>>() {
        @Override public void onSubscribe(Disposable d) {

        }

        @Override public void onSuccess(ApiResponse<ArrayList<StudentInfo>> apiResponse) {
          showProgress(false);
          if (apiResponse != null && apiResponse.getResult().equalsIgnoreCase("SUCCESS")) {
            ArrayList<StudentInfo> searched = apiResponse.getData();
            if (searched.size() > 0) {
              ArrayList<Integer> searchedId = new ArrayList<>();
              ArrayList<Integer> searchedSortParam = new ArrayList<>();
              searchedStudents = new ArrayList<>(students);
              for (StudentInfo studentInfo : searchedStudents) {
                searchedId.add(studentInfo.getStudentId());
                searchedSortParam.add(studentInfo.getSortOrder());
              }
              // Only the first returned student is used.
              StudentInfo student = searched.get(0);
              // Search-screen path. An already listed student is ignored. Otherwise the newcomer
              // gets rank 1, which keeps it out of select-all, and sort order 2 if no listed
              // student holds 2 yet, else 1. For example, with sort orders 0, 1, 0 the first added
              // student gets 2 and the next gets 1.
              if (studentId != null) {
                if (searchedId.contains(Integer.valueOf(studentId))) {
                  return;
                }
                student.setSortOrder(searchedSortParam.contains(2) ? 1 : 2);
                student.setRank(1);

                // An already attended student goes through the drop confirmation instead of being
                // marked straight away.
                if (student.isAttend()) {
                  showDropConfirm(student, null);
                  return;
                }
                // The newcomer is appended to the working copy that markAttendance adopts on
                // success. isPickup is true, and statusPickup follows the student's action.
                searchedStudents.add(student);
                markAttendance(0,
                    student,
                    student.getStudentId() + "",
                    true,
                    student.getAction().equalsIgnoreCase("Pickup"),
                    "attendanceClick",
                    null);
                return;
              }
              // When the scanned student is already listed, or isAttendanceAllowed() is false, the
              // existing entry is marked instead of adding one. noMatchFound stays true only when
              // no list entry has the scanned student's id.
              if (searchedId.contains(student.getStudentId()) || !isAttendanceAllowed()) {
                if (scannedId != null) {
                  boolean noMatchFound = true;
                  for (StudentInfo studentInfo : students) {
                    if (studentInfo.getStudentId() == student.getStudentId()) {
                      // A pickup-trip student whom the server already reports as attended needs a
                      // drop confirmation that updates the listed entry.
                      if (student.isAttend() && tripType.equalsIgnoreCase("pickup")) {
                        showDropConfirmWithPrevious(student, studentInfo, scannedId);
                        return;
                      } else {
                        // Scanned student is sorted to the top
                        studentInfo.setSortOrder(1);
                        markAttendance(0,
                            student,
                            student.getStudentId() + "",
                            true,
                            student.getAction().equalsIgnoreCase("Pickup"),
                            "attendanceClick",
                            scannedId);
                        noMatchFound = false;
                      }
                    }
                  }
                  if (noMatchFound) {
                    showMatchNotFound();
                  }
                } else {
                  // Reached only when both studentId and scannedId are null; the student is not
                  // marked again.
                  viewQrScanner.resumeCameraPreview(StudentAttendance.this);
                  showToast("Already added");
                }
                return;
              }
              // Scanned student is sorted to the top
              student.setSortOrder(1);
              if (student.isAttend()) {
                showDropConfirm(student, scannedId);
                return;
              }
              searchedStudents.add(student);
              markAttendance(0,
                  student,
                  student.getStudentId() + "",
                  true,
                  student.getAction().equalsIgnoreCase("Pickup"),
                  "attendanceClick",
                  scannedId);
            } else {
              // With no result the scanner resumes, so the next code can be read, and no message
              // is shown.
              viewQrScanner.resumeCameraPreview(StudentAttendance.this);
            }
          } else {
            // A non-success result offers the same search again through the retry dialog.
            showProgress(false);
            showServerErrorRetryDialog();
          }
        }

        @Override public void onError(Throwable e) {
          showProgress(false);
          showServerErrorRetryDialog();
        }
      });
    } else {
      showNoInternetDialog();
    }
  }

  /**
   * Not cancelable. OK resumes the scanner, which otherwise stays paused after handing over a
   * decoded result.
   */
  public void showMatchNotFound() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
      viewQrScanner.resumeCameraPreview(StudentAttendance.this);
    });
    builder.setMessage(getString(R.string.match_not_found));
    builder.create().show();
  }

  /**
   * Confirms dropping a student whom the server reports as already attended. Drop appends the
   * student to searchedStudents and marks with isPickup true, taking the pickup status from the
   * student's action. Cancel only resumes the scanner.
   */
  public void showDropConfirm(StudentInfo student, String scannedId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.drop), (dialogInterface, which) -> {
      // Scanned student is sorted to the top
      if (scannedId != null) {
        student.setSortOrder(1);
      }
      searchedStudents.add(student);
      markAttendance(0,
          student,
          student.getStudentId() + "",
          true,
          student.getAction().equalsIgnoreCase("Pickup"),
          "attendanceClick",
          scannedId);
    });
    builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
      viewQrScanner.resumeCameraPreview(StudentAttendance.this);
    });
    builder.setMessage(getString(R.string.student_is_already_attended_are_you_sure_want_to_drop));
    builder.create().show();
  }

  /**
   * student is the server's record, and dropped is the matching entry already in the list. Drop
   * copies the server record's action onto the list entry, gives it sort order 1 when it came from
   * a scan, and marks by the server record. Nothing is appended, so on success students becomes
   * the copy made in searchStudent, which holds the same entry objects.
   */
  public void showDropConfirmWithPrevious(StudentInfo student, StudentInfo dropped, String scannedId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.drop), (dialogInterface, which) -> {
      if (scannedId != null) {
        dropped.setSortOrder(1);
      }
      dropped.setAction(student.getAction());
      markAttendance(0,
          student,
          student.getStudentId() + "",
          true,
          student.getAction().equalsIgnoreCase("Pickup"),
          "attendanceClick",
          scannedId);
    });
    builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
      viewQrScanner.resumeCameraPreview(StudentAttendance.this);
    });
    builder.setMessage(getString(R.string.student_is_already_attended_are_you_sure_want_to_drop));
    builder.create().show();
  }

  /**
   * Sends the comma-separated ids in one request; toggleSelectAll has already switched the
   * progress indicator on. On success the box follows isPickup, and the same students
   * toggleSelectAll included (neither scanned nor rank 1) are selected or unselected locally. A
   * FAIL result only shows a toast.
   */
  public void markAllAttendance(String studentIds, boolean isPickup) {
    if (isNetworkAvailable()) {
      getApiService().markStudentsPresent("addStartPointEndPointAttendance", tripId, studentIds, null, isPickup)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new SingleObserver<ApiResponse>() {
            @Override public void onSubscribe(Disposable d) {

            }

            @Override public void onSuccess(ApiResponse apiResponse) {
              showProgress(false);
              if (apiResponse.getResult().equalsIgnoreCase("FAIL")) {
                showToast(getString(R.string.try_again));
              } else {
                chkAll.setChecked(isPickup);
                for (StudentInfo studentInfo : students) {
                  if (!(scannedIds.contains(studentInfo.getTag()) || studentInfo.getRank() == 1)) {
                    studentInfo.setSelected(isPickup);
                  }
                }
                adapter.setStudents(students);
              }
            }

            @Override public void onError(Throwable e) {
              showProgress(false);
              showServerError();
            }
          });
    } else {
      showNoInternetDialog();
    }
  }

  /**
   * Sends one student's attendance and, on success, updates students and the adapter. action picks
   * the local update: attendanceClick sets the student's selection to isPickup, and removeClick
   * removes studentInfo from the list. posiiton is used only by removeClick, and studentInfo may
   * be null for attendanceClick. scannedId is sent with the request and, once accepted, recorded
   * so the same code is refused later.
   */
  public void markAttendance(int posiiton,
      StudentInfo studentInfo,
      String studentId,
      boolean isPickup,
      boolean statusPickup,
      String action,
      String scannedId) {
    if (isNetworkAvailable()) {
      // The working copy belongs to this mark alone: a refused mark, a later mark or a reload
      // never adopts it.
      final ArrayList<StudentInfo> workingCopy = searchedStudents;
      searchedStudents = null;
      showProgress(true);
      getApiService().markStudentAttendance("addStudentAttendance", pointId, tripId, studentId, scannedId,
          statusPickup, isPickup)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new SingleObserver<ApiResponse>() {
            @Override public void onSubscribe(Disposable d) {

            }

            @Override public void onSuccess(ApiResponse apiResponse) {
              showProgress(false);
              if (apiResponse != null) {
                if (apiResponse.getResult().equalsIgnoreCase("SUCCESS")) {
                  if (scannedId != null) {
                    scannedIds.add(scannedId);
                  }
                  // students is replaced only by a non-empty working copy; a null or empty one
                  // keeps the current list.
                  if (workingCopy != null && workingCopy.size() > 0) {
                    students = workingCopy;
                  }
                  switch (action) {
                    case "attendanceClick":
                      for (StudentInfo oStudentInfo : students) {
                        // Integer.valueOf unboxes for == here, so ids compare by value, and every
                        // entry with that id is updated.
                        if (oStudentInfo.getStudentId() == Integer.valueOf(studentId)) {
                          oStudentInfo.setSelected(isPickup);
                        }
                      }
                      break;
                    case "removeClick":
                      // When the removed student has sort order 2 and more than one ranked student exists,
                      // the next student takes over sort order 2
                      ArrayList<Integer> ranks = new ArrayList<>();
                      for (StudentInfo studentInfo1 : students) {
                        if (studentInfo1.getRank() == 1) {
                          ranks.add(studentInfo1.getSortOrder());
                        }
                      }

                      // posiiton + 1 is the entry after the removed one, read before the removal.
                      // For example, removing the sort-order-2 student at index 0 while two rank-1
                      // students exist hands sort order 2 to index 1.
                      if (studentInfo.getSortOrder() == 2 && ranks.size() > 1) {
                        students.get(posiiton + 1).setSortOrder(2);
                      }
                      students.remove(studentInfo);
                      break;
                  }
                  if (students.size() > 0) {
                    tvNoData.setVisibility(View.INVISIBLE);
                  }

                  adapter.setStudents(students);
                  adapter.notifyAllChecked();
                  tvTitleTotalStudentLabel.setText(getString(R.string.total_pickup_drop_students)
                      .concat(" : " + students.size()));
                  // While the scanner sheet is open, a dialog offers two choices. The next-code
                  // choice resumes the paused preview. Cancel collapses the sheet, which stops the
                  // camera through the sheet callback.
                  if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StudentAttendance.this, R.style.AlertDialogTheme);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.next_code), (dialogInterface, which) -> {
                      viewQrScanner.resumeCameraPreview(StudentAttendance.this);
                    });
                    builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
                      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    });
                    builder.setMessage(getString(R.string.scan_completed));
                    builder.create().show();
                  }
                  showProgress(false);
                } else {
                  // A refused mark resumes the scanner and shows the server's message when there
                  // is one.
                  showProgress(false);
                  viewQrScanner.resumeCameraPreview(StudentAttendance.this);
                  if (apiResponse.getMsg() != null) {
                    showToast(apiResponse.getMsg());
                  }
                }
              } else {
                showProgress(false);
                viewQrScanner.resumeCameraPreview(StudentAttendance.this);
                showServerError();
              }
            }

            @Override public void onError(Throwable e) {
              // Network failures also resume the scanner so scanning can continue.
              showProgress(false);
              viewQrScanner.resumeCameraPreview(StudentAttendance.this);
              showServerError();
            }
          });
    } else {
      showNoInternetDialog();
    }
  }

  /**
   * Lets the adapter keep the header box in step with its rows.
   */
  @Override public void onAllChecked(boolean checked) {
    chkAll.setChecked(checked);
  }

  /**
   * Collects the ids of students that are neither scanned nor rank 1, joined by commas with no
   * leading comma. For example, ids 4, 7, 9 with 7 at rank 1 give "4,9". With none eligible, no
   * request is sent and the box is reset from the adapter's state.
   */
  public void toggleSelectAll(boolean isPickup) {
    StringBuilder studentIds = new StringBuilder();
    for (StudentInfo studentInfo : students) {
      if (!(scannedIds.contains(studentInfo.getTag()) || studentInfo.getRank() == 1)) {
        studentIds.append(studentIds.length() > 0 ? ",".concat(String.valueOf(studentInfo.getStudentId()))
            : String.valueOf(studentInfo.getStudentId()));
      }
    }

    if (studentIds.length() > 0) {
      showProgress(true);
      markAllAttendance(studentIds.toString().trim(), isPickup);
    } else {
      chkAll.setChecked(adapter.isAllChecked());
    }
  }

  /**
   * Adopts the adapter's list first, so markAttendance's removal and sort-order hand-over work on
   * the same list and indices the adapter reported. isPickup false unmarks the student on the
   * server.
   */
  @Override public void onStudentRemoved(int posiiton, ArrayList<StudentInfo> students, StudentInfo studentInfo) {
    this.students = students;
    markAttendance(posiiton,
        studentInfo,
        studentInfo.getStudentId() + "",
        false,
        studentInfo.getAction().equalsIgnoreCase("Pickup"),
        "removeClick",
        null);
  }

  /**
   * A row toggle marks or unmarks by id alone; studentInfo is passed as null because
   * attendanceClick updates entries by id.
   */
  @Override public void onAttendanceChanged(StudentInfo studentInfo, boolean isPickup) {
    markAttendance(0,
        null,
        studentInfo.getStudentId() + "",
        isPickup,
        studentInfo.getAction().equalsIgnoreCase("Pickup"),
        "attendanceClick",
        null);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Student picked on the search screen
    if (resultCode == RESULT_OK && requestCode == 2) {
      studentName = null;
      // A missing extra yields "0". studentName is cleared so a retry searches by id only.
      studentId = String.valueOf(intent.getIntExtra("studentId", 0));
      searchStudent(studentId, null);
    }
  }

  /**
   * Binding must come before setupViews, which uses the bound views; data loads happen in
   * onResume.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_student_detail);
    ButterKnife.bind(this);
    setupViews();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Releases the camera in case the sheet was left open.
    viewQrScanner.stopCamera();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so the following onResume reads its extras; the list reloads only if
    // its point differs.
    setIntent(intent);
  }

  /**
   * Request code 1 comes from requestCameraPermission. An empty result, as for a cancelled
   * request, changes nothing. A grant starts the camera and opens the sheet.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0) {
          boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
          if (cameraAccepted) {
            viewQrScanner.setResultHandler(this);
            viewQrScanner.startCamera();
            viewQrScanner.setAutoFocus(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
          } else {
            Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG)
                .show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                return;
              }
            }
          }
        }
        break;
    }
  }

  /**
   * Reads all extras again on every resume, then reloads only for a new point, clearing scanned
   * codes and the box first. The loader choice matches the retry dialog: the start/end list for a
   * pickup's end or a drop's start, otherwise the stop's list.
   */
  @Override protected void onResume() {
    super.onResume();
    tripId = getIntent().getIntExtra("tripId", 0);
    pointId = getIntent().getIntExtra("point_id", 0);
    pointName = getIntent().getStringExtra("pointName");
    tripType = getIntent().getStringExtra("tripType");
    isEdit = getIntent().getBooleanExtra("isEdit", false);
    if (lastPointId != pointId) {
      scannedIds.clear();
      if (pointName != null) {
        chkAll.setChecked(false);
        if ((tripType.equalsIgnoreCase("pickup")
            && pointName.equalsIgnoreCase("end"))
            || (tripType.equalsIgnoreCase("drop")
            && pointName.equalsIgnoreCase("start"))) {
          loadStartEndPointList();
        } else {
          loadStudentsOnPoint();
        }
      } else {
        loadStudentsOnPoint();
      }
      lastPointId = pointId;
    }
    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      viewQrScanner.setResultHandler(this);
      viewQrScanner.startCamera();
      viewQrScanner.setAutoFocus(true);
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // onResume starts the camera again while the sheet is open.
    viewQrScanner.stopCamera();
  }

  /**
   * Any sheet state other than collapsed is collapsed first, so back closes the scanner before
   * leaving. After that it exits the same way as the back icon.
   */
  @Override public void onBackPressed() {
    if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      return;
    }
    if (AppConstants.active) {
      finish();
    } else {
      finish();
      AppConstants.active = true;
      Intent intent = new Intent(this, Main.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  /**
   * Accepts codes containing "School~" in one of three casings. For example, "School~AB12" gives
   * the scanned id "AB12", while "School~" alone splits into one piece and gives an empty id. A
   * code already in scannedIds only shows the reused toast and resumes the preview; a new one
   * clears that toast and starts searchStudent.
   */
  @Override public void handleResult(Result result) {
    try {
      if (result.getText().contains("School~")
          || result.getText().contains("school~")
          || result.getText().contains("SCHOOL~")) {
        String[] str = result.getText().split("~");
        String scannedId;
        if (str.length > 1) {
          scannedId = str[1];
        } else {
          scannedId = "";
        }

        if (scannedIds.contains(scannedId)) {
          if (alreadyScannedToast == null) {
            alreadyScannedToast = Toast.makeText(StudentAttendance.this, "Already Scanned", Toast.LENGTH_SHORT);
            alreadyScannedToast.show();
          }
          if (alreadyScannedToast != null) {
            alreadyScannedToast.show();
          }
          viewQrScanner.resumeCameraPreview(StudentAttendance.this);
          return;
        }

        if (alreadyScannedToast != null) {
          alreadyScannedToast.cancel();
          alreadyScannedToast = null;
        }

        // Kept for the retry dialog, which searches with these fields.
        studentId = null;
        studentName = scannedId;
        searchStudent(null, scannedId);
      } else {
        // Codes without the marker resume the scanner and report no match.
        viewQrScanner.resumeCameraPreview(this);
        showToast(getString(R.string.match_not_found));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
