/*
 * Calls BootCompletedReceiver.onReceive directly with several actions and checks which services it
 * starts and what it leaves in isTracking and shutDown.
 */
package com.welratec.btrackdriver.receiver;

import android.content.Intent;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;
import com.welratec.btrackdriver.service.LocationService;
import com.welratec.btrackdriver.service.UserDataService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: after a boot the services start again when logged in, and the flags are reset. */
public class BootCompletedReceiverTest extends AppTest {

    @Test
    public void bootStartsBothServicesAndResetsTheFlags() {
        loggedIn();
        prefs().putBoolean("isTracking", true);
        boot(Intent.ACTION_BOOT_COMPLETED);
        // getNextStartedService pops in start order, so UserDataService must start before
        // LocationService.
        assertEquals(UserDataService.class.getName(), startedService());
        assertEquals(LocationService.class.getName(), startedService());
        assertFalse(prefs().getBoolean("isTracking"));
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, prefs().getIntWithDefault("shutDown", -1));
    }

    @Test
    public void theOtherBootActionsTheNullActionAndLoggedOut() {
        loggedIn();
        // REBOOT and QUICKBOOT_POWERON must each start the same two services as BOOT_COMPLETED.
        for (String action : new String[]{"android.intent.action.REBOOT", "android.intent.action.QUICKBOOT_POWERON"}) {
            boot(action);
            assertEquals(UserDataService.class.getName(), startedService());
            assertEquals(LocationService.class.getName(), startedService());
        }

        // A null action starts no service and stores shutDown as 1.
        boot(null);
        assertEquals(1, prefs().getInt("shutDown"));
        assertNull(shadowOf(app).getNextStartedService());

        // When logged out, a boot starts nothing, yet it still clears isTracking and sets shutDown
        // back to 0.
        prefs().putBoolean(PreferenceKeys.PREF_IS_LOGIN, false);
        prefs().putBoolean("isTracking", true);
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs().getBoolean("isTracking"));
        assertEquals(0, prefs().getInt("shutDown"));
    }

    private void boot(String action) {
        new BootCompletedReceiver().onReceive(app, new Intent(action));
    }

    private String startedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }
}
