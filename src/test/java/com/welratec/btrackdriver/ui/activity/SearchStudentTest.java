/*
 * Robolectric tests of SearchStudent, opened for point 2 of run 5101. Text typed into the
 * SearchView is sent to the fake back end only from three characters on, and the matches fill the
 * RecyclerView. The @Before step empties the shared request log under the backEnd lock, so the
 * counts asserted here start from zero. Picking a row finishes the screen with RESULT_OK and the
 * chosen studentId.
 */
package com.welratec.btrackdriver.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.welratec.btrackdriver.AppTest;
import com.welratec.schoolbusdriver.R;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchStudentTest extends AppTest {

    /** Each test counts the requests it makes from none. */
    @Before
    public void noRequestsYet() {
        // The log is cleared under the same backEnd lock that other tests take when they read or
        // change it.
        synchronized (backEnd) {
            backEnd.requests.clear();
        }
    }

    @Test
    public void threeLettersSearchAndPickingReturnsTheStudent() {
        loggedIn();
        SearchStudent screen = start(SearchStudent.class,
                new Intent(app, SearchStudent.class).putExtra("point_id", 2).putExtra("tripId", 5101));
        SearchView box = screen.findViewById(R.id.search_view);
        RecyclerView list = screen.findViewById(R.id.rv_student);
        View noData = screen.findViewById(R.id.tv_no_data);

        // One or two letters send no request at all.
        box.setQuery("s", false);
        box.setQuery("sh", false);
        settle();
        assertEquals(0, backEnd.requests.size());
        box.setQuery("sha", false);
        settle();
        assertEquals(1, backEnd.requests.size()); // debounced: one search for the typing
        assertEquals("sha", backEnd.requests.get(0).get("StudentName"));
        assertEquals("5101", backEnd.requests.get(0).get("ActualTripId"));
        assertEquals(2, list.getAdapter().getItemCount()); // Asha Patel, Ravi Shah

        // Clearing the box empties the list at once, with no settle needed.
        box.setQuery("", false);
        assertEquals(0, list.getAdapter().getItemCount());
        // A name with no match leaves the list empty and makes the no-data view visible.
        box.setQuery("zzz", false);
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, noData.getVisibility());

        box.setQuery("ravi", false);
        settle();
        assertEquals(View.INVISIBLE, noData.getVisibility());
        // The list is measured and laid out by hand at 1080 by 1920 so that it creates child rows
        // that can be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Ravi Shah", ((TextView) list.getChildAt(0).findViewById(R.id.tv_student_name)).getText().toString());
        list.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The picked row's student id comes back in the result intent. The default of 0 would mean
        // it was missing.
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("studentId", 0));
    }

    @Test
    public void searchKeyLeavesTheBoxSearching() {
        loggedIn();
        SearchStudent screen = start(SearchStudent.class,
                new Intent(app, SearchStudent.class).putExtra("point_id", 2).putExtra("tripId", 5101));
        SearchView box = screen.findViewById(R.id.search_view);
        // Passing true submits the query as the search key would. The next query must still
        // search, which proves the box keeps working after a submit.
        box.setQuery("sha", true);
        settle();
        box.setQuery("kabir", false);
        settle();
        assertEquals("kabir", backEnd.requests.get(backEnd.requests.size() - 1).get("StudentName"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_student)).getAdapter().getItemCount());
    }
}
