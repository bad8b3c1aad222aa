/*
 * Triggers UserDataAlarmBroadCastReceiver by hand and checks the trips it stores through
 * DriverDatabaseHelper and the login request it sends. Each alarm waits until two more requests
 * reach the back end and then settles the main looper, so the stored rows can be read straight
 * away. The back end's trips array is copied before each test and put back after it, because the
 * tests edit it and backEnd is shared across tests.
 */
package com.welratec.btrackdriver.receiver;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.database.DriverDatabaseHelper;
import com.welratec.btrackdriver.model.TripInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.welratec.btrackdriver.service.LocationServiceTest.await;
import static com.welratec.btrackdriver.service.LocationServiceTest.setStatic;
import static org.junit.Assert.assertEquals;

/** Job 15: the 30-minute alarm stores today's trips and logs in again with the licence check. */
public class UserDataAlarmBroadCastReceiverTest extends AppTest {

    private JsonArray trips;

    @Before
    public void setUp() throws Exception {
        // Clearing the helper's static instance makes each test open the database afresh instead
        // of reusing one from an earlier test.
        setStatic(DriverDatabaseHelper.class, "instance", null);
        trips = backEnd.data.getAsJsonArray("trips").deepCopy();
        loggedIn();
    }

    @After
    public void tearDown() {
        backEnd.data.add("trips", trips);
    }

    @Test
    public void alarmStoresTodaysTripsAndTheRefusedLicenceCheckDeactivatesTheDevice() throws Exception {
        alarm();

        // Each trip is stored as its pickup and its drop window.
        await(() -> stored().size() == 4 && !prefs().getBoolean("isDeviceActive"));
        assertEquals(trips.get(0).getAsJsonObject().get("trip_definition_id").getAsInt(), stored().get(0).getTripDefinitionId());
        // The first recorded doDriverLogin request must carry IsLicenceCheck set to true.
        Map<String, String> login = backEnd.requests.stream().filter(r -> "doDriverLogin".equals(r.get("method"))).findFirst().get();
        assertEquals("true", login.get("IsLicenceCheck"));
    }

    @Test
    public void newTripsReplaceTheStoredOnesAndNoTripsKeepThem() throws Exception {
        alarm();
        long start = System.currentTimeMillis() + 3_600_000L;
        backEnd.data.getAsJsonArray("trips").get(0).getAsJsonObject().addProperty("start", start);
        alarm();
        // A count still at 4, with the new start time, shows the second alarm replaced the stored
        // rows rather than adding to them.
        await(() -> stored().size() == 4 && stored().get(0).getTripStartTime() == start);

        // With an empty trips array, the alarm stores nothing, and the 4 earlier rows and their
        // start time stay.
        backEnd.data.add("trips", new JsonArray());
        alarm();
        assertEquals(4, stored().size());
        assertEquals(start, stored().get(0).getTripStartTime());
    }

    /** The broadcast the repeating alarm sends; waits for both requests to reach the back end. */
    private void alarm() throws InterruptedException {
        int seen = backEnd.requests.size();
        new UserDataAlarmBroadCastReceiver().onReceive(app, new Intent(app, UserDataAlarmBroadCastReceiver.class));
        // Counting from the size before the call, two new requests must arrive: the trip fetch and
        // the login.
        await(() -> backEnd.requests.size() >= seen + 2);
        settle();
    }

    private List<TripInfo.TripDetail> stored() {
        return new ArrayList<>(DriverDatabaseHelper.getInstance(app).getAllTrips());
    }
}
