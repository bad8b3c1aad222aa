/*
 * Application subclass that passes its base context through LocaleContextWrapper.wrap before
 * anything else uses it. On create, it initializes Firebase with options built in code that set
 * only an application id.
 */
package com.welratec.btrackdriver.extra;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class VTSApplication extends Application {

    private String language = "en";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.google.firebase.FirebaseOptions options = new com.google.firebase.FirebaseOptions.Builder().setApplicationId("0").build();

        com.google.firebase.FirebaseApp.initializeApp(this, options);
    }
}
