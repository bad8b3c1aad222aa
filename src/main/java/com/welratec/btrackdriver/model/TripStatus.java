/*
 * Result of ApiService.updateTripStatus: whether the server counts the trip as running, and the
 * ids of visited points. A missing trip_running reads as false, and a missing list reads as null.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TripStatus implements Serializable {
    @Expose
    @SerializedName("trip_running")
    private boolean tripRunning;

    @Expose
    @SerializedName("visited_points")
    private ArrayList<Integer> visitedPoints;

    public ArrayList<Integer> getVisitedPoints() {
        return visitedPoints;
    }

    public boolean isTripRunning() {
        return tripRunning;
    }
}
