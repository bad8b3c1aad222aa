package com.welratec.btrackdriver.ui.activity;

import com.welratec.btrackdriver.AppTest;
import com.welratec.btrackdriver.extra.PreferenceKeys;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SplashTest extends AppTest {

    @Test
    public void newInstallOpensStartUpPage() {
        start(Splash.class);
        assertEquals(StartUpPage.class, nextScreen());
        assertEquals("", prefs().getString(PreferenceKeys.PREF_BASE_URL));
    }
}
