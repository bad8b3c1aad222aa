/*
 * Sends location packets to the server through the shared SocketClient on the RxJava IO scheduler,
 * and keeps a local backlog in the gps_data table. When a live upload fails, its stored payload is
 * added as a new row. sendPending later reads up to 50 rows, joins them into one transmission and
 * deletes exactly those rows once the server acknowledges. Both paths return before the network
 * result is known.
 */
package com.welratec.btrackdriver.extra;

import io.reactivex.Observable;

import android.content.Context;
import android.util.Log;

import com.welratec.btrackdriver.database.AppDatabase;
import com.welratec.btrackdriver.database.GPSData;
import com.welratec.btrackdriver.extra.util.DeviceUtils;
import com.welratec.btrackdriver.extra.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationUploader {

    private static final String TAG = "LocationUploader";
    private Context context;
    private String payload;
    private DeviceUtils driverInfo;

    public LocationUploader(Context context) {
        this.context = context;
        this.driverInfo = new DeviceUtils(this.context);
    }

    private void sendToServer(String payload, boolean live, ArrayList<GPSData> gpsDataList) {
        // The field is read here, before the asynchronous work starts, so a later upload that
        // replaces payload does not change what this send stores.
        String livePayload = this.payload;
        Observable.fromCallable(() -> SocketClient.getInstance(context).sendCommand(payload))
                .flatMap(success -> {
                    if (success) {
                        if (!live) {
                            // Backlog rows are deleted only after a successful send; on failure
                            // they stay for the next sendPending.
                            saveHistory(gpsDataList);
                        } else
                            Log.d(TAG, "Location Update (On Server) Live.");
                    } else {
                        if (!live) {
                            if (NetworkHelper.isNetworkAvailable(this.context)) {
                                Log.d(TAG, "Location Update (In Device), Server was not reachable History Data");
                            } else {
                                Log.d(TAG, "Location Update (In Device),Sending fail, Internet is not available History Data");
                            }
                        } else {
                            // saveLive stores the payload set with this send, not the packet just
                            // sent, so upload must set payload before sending.
                            saveLive(livePayload);
                        }

                    }
                    return Observable.just(success);
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private void saveHistory(ArrayList<GPSData> gpsDataList) {
        Log.d(TAG, "History Location Update (On Server) History.");
        // Deletion matches by id, so rows inserted while the send was in progress are kept.
        getDatabase().gpsDao().delete(gpsDataList);
    }

    private void saveLive(String payload) {
        // The id stays 0, so the insert assigns a new key.
        GPSData gpsData = new GPSData();
        gpsData.setData(payload);
        getDatabase().gpsDao().insert(gpsData);
        if (NetworkHelper.isNetworkAvailable(context)) {
            Log.d(TAG, "Location Update (In Device), Server was not reachable Live Data");
        } else {
            Log.d(TAG, "Location Update (In Device),Sending fail, Internet is not available Live Data");
        }
    }

    private AppDatabase getDatabase() {
        return AppDatabase.getInstance(context);
    }

    public void sendPending() {
        // A fresh builder is used on each call, so earlier batches are not resent.
        StringBuilder strBuilder = new StringBuilder();
        Observable.fromCallable(() -> getDatabase().gpsDao().getAll())
                .flatMap(list -> {
                    // The cast relies on getAll returning an ArrayList, which GpsDaoImpl does.
                    ArrayList<GPSData> gpsDataList = (ArrayList<GPSData>) list;
                    for (GPSData data : gpsDataList) {
                        // Each "#status" marker in a stored payload is replaced with the
                        // connection type at the time of sending, not at the time of storing.
                        String updatedData = data.getData().replace("#status",driverInfo.getConnectionType());
                        strBuilder.append(updatedData);
                    }
                    // An empty backlog sends nothing.
                    if (gpsDataList.size() > 0)
                        sendToServer(strBuilder.toString(), false, gpsDataList);
                    return Observable.just(list);
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    public void upload(String packet, String payload) {
        // payload must be set before sendToServer reads it: packet is what goes on the wire, and
        // payload is what gets stored if the send fails.
        this.payload = payload;
        sendToServer(packet, true, new ArrayList<>());
    }
}
