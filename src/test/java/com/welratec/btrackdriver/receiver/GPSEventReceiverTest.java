/*
 * Sends a PROVIDERS_CHANGED broadcast to GPSEventReceiver twice, first with only activation stored
 * and then logged in, and expects LocationService to start only the second time.
 */
package com.welratec.btrackdriver.receiver;

import android.content.Intent;
import android.location.LocationManager;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.service.LocationService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: a GPS provider change restarts LocationService when logged in. */
public class GPSEventReceiverTest extends AppTest {

    @Test
    public void providerChangeRestartsLocationServiceOnlyWhenLoggedIn() {
        Intent changed = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        activated();
        new GPSEventReceiver().onReceive(app, changed);
        // Activated alone is not enough: no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        loggedIn();
        new GPSEventReceiver().onReceive(app, changed);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
