/*
 * Opens the SQLite file "driverDB.DB" and creates five tables, but the methods here touch only
 * tripDetailData. insertTrips keeps only the trips scheduled for the current weekday and writes
 * two rows for each: one with the pickup times and one with the drop times, both under the same
 * trip_id. getAllTrips reads every row back as a TripDetail, and deleteTrips removes rows by a
 * list of trip ids. All of them share one writable handle, which openDatabase opens lazily and
 * reopens if it has been closed.
 */
package com.welratec.btrackdriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welratec.btrackdriver.model.TripInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class DriverDatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "driverDB.DB";
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance call from the application context and reused afterwards.
     */
    private static DriverDatabaseHelper instance;

    public DriverDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public static DriverDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DriverDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private void openDatabase() {
        // Reopens whenever the handle is missing or has been closed, so each public method can
        // start with this call.
        if (database == null || !database.isOpen()) {
            database = this.getWritableDatabase();
        }
    }

    private void closeDatabase() {
    }

    public ArrayList<TripInfo.TripDetail> getAllTrips() {
        openDatabase();
        ArrayList<TripInfo.TripDetail> trips = new ArrayList<>();
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM tripDetailData", null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int tripID = cursor.getInt(cursor.getColumnIndex("trip_id"));
                // The time columns are declared TEXT, so stored numbers come back as text and
                // getLong converts them.
                long tripStartTime = cursor.getLong(cursor.getColumnIndex("trip_start_time"));
                long tripEndTime = cursor.getLong(cursor.getColumnIndex("trip_end_time"));
                trips.add(new TripInfo.TripDetail(tripID, tripStartTime, tripEndTime));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        closeDatabase();
        return trips;
    }

    public void deleteTrips(String ids) {
        try {
            openDatabase();
            // ids is placed verbatim inside IN (...), so it must be a comma-separated list of
            // integers, for example "3,7".
            database.execSQL("DELETE from tripDetailData Where trip_id in (" + ids + ")");
            closeDatabase();
        } catch (SQLException ex) {
            ex.printStackTrace();
            closeDatabase();
        }
    }

    public void insertTrips(ArrayList<TripInfo.TripDetail> trips) {
        // An empty list does not open the database at all.
        if (trips.size() > 0) {
            openDatabase();
            for (int i = 0; i < trips.size(); i++) {
                ArrayList<Integer> scheduleDays = trips.get(i).getScheduleDays();

                boolean isForToday = false;
                if (scheduleDays != null && scheduleDays.size() > 0) {
                    for (int j = 0; j < scheduleDays.size(); j++) {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar numbers days from Sunday = 1 to Saturday = 7, so scheduleDays
                        // must use the same scheme; for example [2,4] matches only on Monday and
                        // Wednesday.
                        if (scheduleDays.get(j) == calendar.get(Calendar.DAY_OF_WEEK)) {
                            isForToday = true;
                            break;
                        }
                    }
                }
                if (isForToday) {
                    ContentValues startValues = new ContentValues();
                    startValues.put("trip_id", trips.get(i).getTripDefinitionId());
                    startValues.put("trip_start_time", trips.get(i).getTripStartTime());
                    startValues.put("trip_end_time", trips.get(i).getTripEndTime());

                    ContentValues endValues = new ContentValues();
                    endValues.put("trip_id", trips.get(i).getTripDefinitionId());
                    endValues.put("trip_start_time", trips.get(i).getDropTripStartTime());
                    endValues.put("trip_end_time", trips.get(i).getDropTripEndTime());

                    // Because of these two inserts, getAllTrips returns two TripDetail entries
                    // with the same id for each stored trip.
                    database.insert("tripDetailData", null, startValues);
                    database.insert("tripDetailData", null, endValues);
                }
            }
            closeDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called only when the file does not exist yet, at version 1.
        db.execSQL("CREATE TABLE historylocationData (id integer primary key autoincrement, data TEXT)");
        db.execSQL("CREATE TABLE livelocationData (id integer primary key autoincrement, data TEXT)");
        db.execSQL("CREATE TABLE tripTempData (id integer primary key autoincrement, data TEXT)");
        db.execSQL("CREATE TABLE statusData (id integer primary key autoincrement, status TEXT,time TEXT)");
        db.execSQL("CREATE TABLE tripDetailData (id integer primary key autoincrement, trip_id integer,trip_start_time TEXT,trip_end_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all five tables, so their data is lost.
        db.execSQL("DROP TABLE IF EXISTS historylocationData");
        db.execSQL("DROP TABLE IF EXISTS livelocationData");
        db.execSQL("DROP TABLE IF EXISTS tripTempData");
        db.execSQL("DROP TABLE IF EXISTS statusData");
        db.execSQL("DROP TABLE IF EXISTS tripDetailData");
    }
}
