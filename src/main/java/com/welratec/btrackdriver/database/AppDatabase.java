/*
 * Builds the app's Room database, named "gps_database", the first time it is requested, then
 * returns that same instance, which gives access to the DAO for the gps_data rows.
 */
package com.welratec.btrackdriver.database;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * volatile makes an instance written inside the lock visible to threads that read it in the
     * unlocked first check.
     */
    private static volatile AppDatabase instance;

    public abstract GpsDao gpsDao();

    public static AppDatabase getInstance(Context context) {

        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "gps_database")
                            .build();
                }
            }
        }
        return instance;
    }

}
