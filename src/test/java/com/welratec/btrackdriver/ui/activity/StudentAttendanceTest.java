/*
 * Robolectric tests of StudentAttendance, which lists the students of one stop for a run of a
 * trip. Attendance is marked by tapping a row, scanning a QR code, adding a student found through
 * SearchStudent, or selecting all. Each test opens a fresh run from newRun, a copy of a defined
 * trip in the fake back end with a new actual_trip_id, so marks left by other tests never show up.
 * backEnd.attendanceOf(run) is then compared with maps built by marks. rows turns the laid-out
 * list into one string per row, the scan helpers feed codes to handleResult, and outages are made
 * by wrapping the step that must fail in backEndDown and backEndBack.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.AppConstants;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StudentAttendanceTest extends AppTest {

    /**
     * The field is static because JUnit makes a new instance for each test. Runs are numbered
     * 9001, 9002 and upward and never repeat within one JVM.
     */
    private static int lastRun = 9000;

    @Before
    public void setUp() {
        loggedIn();
        // Picasso's content provider is created explicitly, since Robolectric does not start
        // content providers by itself.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /** A new run (actual trip id) of a defined trip, so each test starts with no attendance. */
    private static int newRun(int tripDefinitionId) {
        // The trips array is read and extended under the backEnd lock, the same lock the other
        // helpers use.
        synchronized (backEnd) {
            for (JsonElement trip : backEnd.data.getAsJsonArray("trips")) {
                if (trip.getAsJsonObject().get("trip_definition_id").getAsInt() == tripDefinitionId) {
                    // The trip is deep-copied so the defined trip itself keeps its own
                    // actual_trip_id.
                    JsonObject run = trip.getAsJsonObject().deepCopy();
                    // The pre-increment makes the first call return 9001.
                    run.addProperty("actual_trip_id", ++lastRun);
                    backEnd.data.getAsJsonArray("trips").add(run);
                    return lastRun;
                }
            }
        }
        // Reached only when no trip has this trip_definition_id.
        throw new IllegalArgumentException("no trip " + tripDefinitionId);
    }

    /** As TripPointNavigation and the attendance push start it. */
    private StudentAttendance open(int pointId, int run, String pointName, String tripType, boolean isEdit) {
        return start(StudentAttendance.class, intent(pointId, run, pointName, tripType, isEdit));
    }

    private Intent intent(int pointId, int run, String pointName, String tripType, boolean isEdit) {
        // These extras are the same keys that SearchStudent later receives for point and run.
        return new Intent(app, StudentAttendance.class).putExtra("point_id", pointId)
                .putExtra("tripId", run).putExtra("pointName", pointName).putExtra("tripType", tripType)
                .putExtra("isEdit", isEdit);
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_student_list);
        // The list is laid out 4000 pixels high, more than these short lists need, so that every
        // row gets a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The rows as shown: name, checked (+/-), the "Additional student" label, the close icon (x). */
    private static String rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes its name, then " +" or " -", then " added" and " x" when those
            // views are visible. A checked, added, removable row therefore reads "name + added x".
            rows.add(((TextView) row.findViewById(R.id.tv_studentname)).getText()
                    + (((AppCompatCheckBox) row.findViewById(R.id.chk_attendance)).isChecked() ? " +" : " -")
                    + (row.findViewById(R.id.tv_addition_student).getVisibility() == View.VISIBLE ? " added" : "")
                    + (row.findViewById(R.id.iv_close).getVisibility() == View.VISIBLE ? " x" : ""));
        }
        // List.toString wraps the rows in brackets and joins them with ", ", which is the form the
        // assertions compare against.
        return rows.toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int sheetState(Activity screen) {
        return BottomSheetBehavior.from(screen.findViewById(R.id.bottom_scanner)).getState();
    }

    /** Camera granted: the QR icon opens the scanner sheet, which settles expanded. */
    private void openScanner(StudentAttendance screen) {
        shadowOf(app).grantPermissions(CAMERA);
        screen.findViewById(R.id.iv_qr_code).performClick();
        // Idling lets the bottom sheet settle before the test reads its state or scans.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera's part: the decoded code handed to the scanner's result handler. */
    private static void scan(StudentAttendance screen, String code) {
        deliver(screen, code);
        settle();
    }

    /** As the scanner view hands on a code: it takes no further code until resumeCameraPreview. */
    private static void deliver(StudentAttendance screen, String code) {
        // scanning() reads this same field. A non-null value after a result means the screen has
        // re-armed the scanner.
        ReflectionHelpers.setField(screen.viewQrScanner, "mResultHandler", null);
        screen.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    private static boolean scanning(StudentAttendance screen) {
        return ReflectionHelpers.getField(screen.viewQrScanner, "mResultHandler") != null;
    }

    /** The lookup (a search) is answered; the mark that follows it finds the back end down. */
    private static void markFails(Runnable lookup) throws Exception {
        int searches = requests("getStudentInformationByNameOrId").size();
        lookup.run();
        // The log is polled with real sleeps for up to 20 seconds (20_000_000_000 ns) until the
        // search request arrives from the background thread.
        for (long end = System.nanoTime() + 20_000_000_000L; requests("getStudentInformationByNameOrId").size() == searches; ) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10); // the main looper is left alone: the reply waits there
        }
        // The back end goes down only after the search is answered, so it is the mark that follows
        // that fails. finally brings the back end back even if settle throws.
        backEndDown();
        try {
            settle();
        } finally {
            backEndBack();
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the click's follow-up work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches are copied into a new list under the lock, so callers can read them without holding
     * it.
     */
    private static List<Map<String, String>> requests(String method) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (backEnd) {
            for (Map<String, String> request : backEnd.requests) {
                if (method.equals(request.get("method"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * Arguments come in id and flag pairs: marks(2, true, 3, true) gives {2=true, 3=true}, and
     * marks() gives an empty map. An odd count or a wrong type throws.
     */
    private static Map<Integer, Boolean> marks(Object... idAndPresent) {
        Map<Integer, Boolean> marks = new HashMap<>();
        for (int i = 0; i < idAndPresent.length; i += 2) {
            marks.put((Integer) idAndPresent[i], (Boolean) idAndPresent[i + 1]);
        }
        return marks;
    }

    @Test
    public void pointListTapAndQrScanMarkAttendance() {
        int run = newRun(101);
        StudentAttendance screen = open(2, run, "Law Garden", "Pickup", false);
        assertEquals("Reached Law Garden", text(screen, R.id.tv_title_stop_name));
        assertEquals("Law Garden, Ellisbridge", text(screen, R.id.tv_title_address));
        assertEquals("Total students : 2", text(screen, R.id.tv_title_total_student_label));
        // The select-all control is hidden at an ordinary stop. It appears at the pickup end
        // below.
        assertEquals(View.GONE, screen.findViewById(R.id.cl_all).getVisibility());
        assertEquals("[Asha Patel -, Ravi Shah -]", rows(screen));

        // Tapping the second row marks that student, id 2, present on the back end.
        list(screen).getChildAt(1).performClick();
        settle();
        assertEquals("[Asha Patel -, Ravi Shah +]", rows(screen));
        assertEquals(marks(2, true), backEnd.attendanceOf(run));

        screen.findViewById(R.id.iv_qr_code).performClick();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(CAMERA);
        // The grant is delivered directly, with request code 1.
        screen.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(screen));

        scan(screen, "School~T1003");
        // The lookup sends only the tag after the prefix, as QrCodes.
        assertEquals("T1003", requests("getStudentInformationByNameOrId").get(requests("getStudentInformationByNameOrId").size() - 1).get("QrCodes"));
        assertEquals("[Asha Patel -, Ravi Shah +, Meera Desai +]", rows(screen));
        assertEquals(marks(2, true, 3, true), backEnd.attendanceOf(run));
        assertEquals("Scan completed", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE); // next code
        // The count taken here proves that the duplicate and the unprefixed code send no request.
        int sent = backEnd.requests.size();
        scan(screen, "School~T1003");
        assertEquals("Already Scanned", ShadowToast.getTextOfLatestToast());
        scan(screen, "T1004");
        assertEquals("Match not found", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, backEnd.requests.size());
    }

    @Test
    public void backCollapsesScannerThenFinishesOrOpensMain() {
        // While AppConstants.active is true, the back button only finishes the screen.
        AppConstants.active = true;
        StudentAttendance screen = open(3, newRun(101), "Navrangpura", "Pickup", false);
        openScanner(screen);
        // With the scanner open, the first back collapses the sheet and keeps the screen.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(screen));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        assertNull(nextScreen());

        AppConstants.active = false; // started from the attendance push, no Main below
        screen = open(3, newRun(101), "Navrangpura", "Pickup", false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Main.class, nextScreen());
    }

    @Test
    public void selectAllAtPickupEndMarksEveryoneNotScanned() {
        int run = newRun(101);
        StudentAttendance screen = open(4, run, "end", "Pickup", false);
        assertEquals("Reached end", text(screen, R.id.tv_title_stop_name));
        assertEquals("Total students : 4", text(screen, R.id.tv_title_total_student_label));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cl_all).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_add_student).getVisibility());
        openScanner(screen);
        scan(screen, "School~T1003");
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // closes the scanner

        // Select all sends only the students who are not yet marked: student 3 was scanned, so the
        // ids are "1,2,4".
        screen.findViewById(R.id.cl_all).performClick();
        settle();
        List<Map<String, String>> all = requests("addStartPointEndPointAttendance");
        assertEquals("1,2,4", all.get(all.size() - 1).get("StudentIds"));
        assertEquals(String.valueOf(run), all.get(all.size() - 1).get("ActualTripId"));
        assertEquals("[Asha Patel +, Ravi Shah +, Meera Desai +, Kabir Joshi +]", rows(screen));
        assertTrue(((AppCompatCheckBox) screen.findViewById(R.id.chk_all)).isChecked());
        assertEquals(marks(1, true, 2, true, 3, true, 4, true), backEnd.attendanceOf(run));
    }

    @Test
    public void scannedStudentFromElsewhereJoinsOnlyWhereAttendanceIsAllowed() {
        synchronized (backEnd) { // on no trip of this bus
            backEnd.data.getAsJsonArray("students").add(new JsonParser().parse("{\"student_id\": 9, \"first_name\": \"Zoya\","
                    + " \"last_name\": \"Khan\", \"class\": \"3\", \"division\": \"B\", \"tag\": \"T1009\", \"imageid\": 0,"
                    + " \"address\": \"1 Ring Road\", \"point_id\": 99}"));
        }
        Object[][] cases = { // point, name, trip, type, allowed
                {2, "Law Garden", 101, "Pickup", true}, {4, "end", 101, "Pickup", false},
                {3, "Navrangpura", 102, "Drop", false}, {5, "start", 102, "Drop", true}};
        for (Object[] c : cases) {
            int run = newRun((Integer) c[2]);
            StudentAttendance screen = open((Integer) c[0], run, (String) c[1], (String) c[3], false);
            openScanner(screen);
            scan(screen, "School~T1009");
            boolean allowed = (Boolean) c[4];
            // The message names the stop and trip type, so a failure shows which case broke.
            // Outside students are accepted only at a pickup's ordinary stop and at a drop's
            // start.
            assertEquals(c[1] + " " + c[3], allowed ? marks(9, true) : marks(), backEnd.attendanceOf(run));
            assertEquals(allowed ? "Scan completed" : "Match not found", dialogMessage());
            assertEquals(allowed, rows(screen).contains("Zoya Khan +"));
        }
    }

    @Test
    public void qrTextIsTheTagAfterSchoolInThreeCasings() {
        int run = newRun(101);
        StudentAttendance screen = open(2, run, "Law Garden", "Pickup", false);
        openScanner(screen);
        scan(screen, "SCHOOL~T1001");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        scan(screen, "school~T1002~x");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(marks(1, true, 2, true), backEnd.attendanceOf(run));
        int sent = requests("getStudentInformationByNameOrId").size();
        scan(screen, "School~"); // an empty tag finds no student: nothing marked, no message
        // The search made by the empty tag is at index sent, because it is the first request after
        // the count was taken.
        assertEquals("", requests("getStudentInformationByNameOrId").get(sent).get("QrCodes"));
        scan(screen, "Student~T1003");
        assertEquals("Match not found", ShadowToast.getTextOfLatestToast());
        // A "Student~" prefix sends no search, so the count grew only by the empty tag's request.
        assertEquals(sent + 1, requests("getStudentInformationByNameOrId").size());
        assertEquals(marks(1, true, 2, true), backEnd.attendanceOf(run));
    }

    @Test
    public void addedThroughSearchSortedAfterTheListAndRemovable() {
        int run = newRun(101);
        StudentAttendance screen = open(2, run, "Law Garden", "Pickup", false);
        screen.findViewById(R.id.fab_add_student).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchStudent.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("point_id", 0));
        assertEquals(run, search.getIntExtra("tripId", 0));

        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("studentId", 3));
        settle();
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("studentId", 4));
        settle();
        // The first added student is the "additional" one (sort order 2), later ones get 1.
        assertEquals("[Asha Patel -, Ravi Shah -, Meera Desai + added x, Kabir Joshi + x]", rows(screen));
        assertEquals(marks(3, true, 4, true), backEnd.attendanceOf(run));

        // Closing the third row removes the first student added through search.
        list(screen).getChildAt(2).findViewById(R.id.iv_close).performClick();
        settle();
        assertEquals("[Asha Patel -, Ravi Shah -, Kabir Joshi + added x]", rows(screen));
        // Removal records the student absent instead of deleting the mark, and the total drops to
        // 3.
        assertEquals(marks(3, false, 4, true), backEnd.attendanceOf(run));
        assertEquals("Total students : 3", text(screen, R.id.tv_title_total_student_label));
    }

    @Test
    public void editModePreselectsTheAttended() {
        int run = newRun(102);
        StudentAttendance screen = open(3, run, "Navrangpura", "Drop", false);
        // The first row is marked in normal mode, and the same run is then reopened in edit mode.
        list(screen).getChildAt(0).performClick();
        settle();
        StudentAttendance edit = open(3, run, "Navrangpura", "Drop", true);
        assertEquals("[Meera Desai +, Kabir Joshi -]", rows(edit));
        assertFalse(((AppCompatCheckBox) edit.findViewById(R.id.chk_all)).isChecked());
    }

    @Test
    public void rowsFollowTheirRanksAsNumbers() {
        // As numbers, rank 2 comes before rank 10. Compared as strings, "10" would sort before
        // "2".
        JsonArray students = backEnd.data.getAsJsonArray("students");
        synchronized (backEnd) {
            students.get(0).getAsJsonObject().addProperty("rank", 10);
            students.get(1).getAsJsonObject().addProperty("rank", 2);
        }
        try {
            StudentAttendance screen = open(2, newRun(101), "Law Garden", "Pickup", false);
            assertEquals("[Ravi Shah -, Asha Patel -]", rows(screen));
        } finally {
            // The ranks are removed again so that the shared student data is unchanged for later
            // tests.
            synchronized (backEnd) {
                students.get(0).getAsJsonObject().remove("rank");
                students.get(1).getAsJsonObject().remove("rank");
            }
        }
    }

    @Test
    public void anAddWhoseMarkFailedStaysOutOfTheList() throws Exception {
        StudentAttendance screen = open(2, newRun(101), "Law Garden", "Pickup", false);
        screen.findViewById(R.id.fab_add_student).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        // The add's search is answered, but its mark fails.
        markFails(() -> shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("studentId", 3)));
        // Tapping index 1 hits the second original student, which proves the failed add was never
        // inserted.
        list(screen).getChildAt(1).performClick();
        settle();
        assertEquals("[Asha Patel -, Ravi Shah +]", rows(screen));
    }

    @Test
    public void failedScanLookupRetriesTheScannedCodeAndAFailedMarkScansOn() throws Exception {
        int run = newRun(101);
        StudentAttendance screen = open(2, run, "Law Garden", "Pickup", false);
        openScanner(screen);
        // The lookup for the scanned code fails while the back end is down.
        backEndDown();
        try {
            scan(screen, "School~T1003");
        } finally {
            backEndBack();
        }
        // Retrying looks the same code up again, this time with the back end reachable, and the
        // mark succeeds.
        clickDialog(DialogInterface.BUTTON_POSITIVE); // retry
        settle();
        assertEquals(marks(3, true), backEnd.attendanceOf(run));
        clickDialog(DialogInterface.BUTTON_POSITIVE); // next code

        // This time the lookup succeeds but the mark fails. No mark is added, and the scanner is
        // re-armed for the next code.
        markFails(() -> deliver(screen, "School~T1004"));
        assertEquals(marks(3, true), backEnd.attendanceOf(run));
        assertTrue(scanning(screen));
    }

    @Test
    public void failedLoadAtADropsEndRetriesThatPointsStudents() throws IOException {
        // The first load of the stop's students fails while the back end is down.
        backEndDown();
        StudentAttendance screen;
        try {
            screen = open(6, newRun(102), "end", "Drop", false);
        } finally {
            backEndBack();
        }
        clickDialog(DialogInterface.BUTTON_POSITIVE); // retry
        settle();
        // Retrying asks for getStudentsOnPoint again, and at a drop's end the add button is shown.
        assertEquals("getStudentsOnPoint", backEnd.requests.get(backEnd.requests.size() - 1).get("method"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_add_student).getVisibility());
    }

    @Test
    public void leavingWithTheScannerOpenStopsTheCameraUntilBack() {
        // A controller is used so that the test can pause and resume the screen with the scanner
        // open.
        ActivityController<StudentAttendance> controller = Robolectric.buildActivity(StudentAttendance.class,
                intent(2, newRun(101), "Law Garden", "Pickup", false)).setup();
        settle();
        openScanner(controller.get());
        assertNotNull(camera(controller.get()));
        controller.pause();
        assertNull(camera(controller.get()));
        controller.resume();
        assertNotNull(camera(controller.get()));
    }

    private static Object camera(StudentAttendance screen) {
        return ReflectionHelpers.getField(screen.viewQrScanner, "mCameraHandlerThread");
    }
}
