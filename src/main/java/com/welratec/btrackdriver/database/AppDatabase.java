package com.welratec.btrackdriver.database;

import android.arch.b.b.e;
import android.arch.b.b.f;
import android.content.Context;

/**
 * Only one instance per process is ever built. It uses the application context, so the shared
 * database does not keep the caller's activity alive.
 */
public abstract class AppDatabase extends f {

    private static AppDatabase instance;

    public abstract GpsDao gpsDao();

    public static AppDatabase getInstance(Context context) {

        if (instance == null) {
            // The inner re-check stops two threads that both saw null from each building a
            // database.
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = e.a(context.getApplicationContext(),
                            AppDatabase.class, "gps_database")
                            .a();
                }
            }
        }
        return instance;
    }

}
