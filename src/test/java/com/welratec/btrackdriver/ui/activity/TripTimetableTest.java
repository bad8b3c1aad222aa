/*
 * Robolectric tests of TripTimetable against backEnd, each starting from loggedIn(): two trips
 * fill the list, a refresh sends getDriverNextTrip again, the home item finishes the screen, a
 * driver without trips sees the no-data text, and an unreachable server gives a toast with the
 * progress overlay hidden. The last test holds every reply on a TestScheduler until after destroy
 * to check that late replies raise no errors.
 */
package com.welratec.btrackdriver.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welratec.btrackdriver.AppTest;
import com.welratec.schoolbusdriver.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: today's trips from getDriverNextTrip. */
public class TripTimetableTest extends AppTest {

    @Test
    public void listsTodaysTripsRefreshesAndGoesHome() {
        loggedIn();
        TripTimetable timetable = start(TripTimetable.class);

        RecyclerView list = timetable.findViewById(R.id.rv_trip_overview_data);
        // measure(0, 0) is an UNSPECIFIED spec; the layout that follows makes the RecyclerView
        // create its rows, so getChildAt returns views rather than null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Morning pickup", ((TextView) list.getChildAt(0).findViewById(R.id.tv_trip_name)).getText().toString());
        assertEquals("Afternoon drop", ((TextView) list.getChildAt(1).findViewById(R.id.tv_trip_name)).getText().toString());
        assertEquals(View.GONE, timetable.findViewById(R.id.tv_no_data).getVisibility());
        assertEquals(View.GONE, timetable.findViewById(R.id.panel_progressbar).getVisibility());

        // The size before onRefresh is the index of the first request the refresh sends.
        int requests = backEnd.requests.size();
        timetable.onRefresh();
        settle();
        assertEquals("getDriverNextTrip", backEnd.requests.get(requests).get("method"));
        assertEquals(2, list.getAdapter().getItemCount());

        timetable.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(timetable.isFinishing());
    }

    @Test
    public void noTripsShowsNoDataText() {
        loggedIn();
        prefs().putInt("driverid", 12); // a driver with no trips
        TripTimetable timetable = start(TripTimetable.class);
        assertEquals(0, ((RecyclerView) timetable.findViewById(R.id.rv_trip_overview_data)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, timetable.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void unreachableServerHidesTheProgressOverlay() throws IOException {
        loggedIn();
        backEndDown();
        // The finally restores the server even when an assertion fails, so later tests still reach
        // it.
        try {
            TripTimetable timetable = start(TripTimetable.class);
            assertEquals(timetable.getString(R.string.oops_something_wrong_server), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, timetable.findViewById(R.id.panel_progressbar).getVisibility());
        } finally {
            backEndBack();
        }
    }

    @Test
    public void closedWithTheFirstLoadAndARefreshPendingTouchesNoView() {
        loggedIn();
        // With IO work queued on this scheduler, both the first load and the refresh stay
        // unanswered until triggerActions runs after destroy.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // Collects throwables raised while replies are delivered; "[]" means the late replies
        // reached no destroyed view.
        List<Throwable> errors = replyErrors();
        ActivityController<TripTimetable> screen = Robolectric.buildActivity(TripTimetable.class).setup();
        screen.get().onRefresh();
        screen.pause().stop().destroy();
        io.triggerActions();
        settle();
        assertEquals("[]", errors.toString());
    }
}
