/*
 * Describes a driver's trips as returned by ApiService.getTripInfo: the next trip, the list of
 * today's trips and an actual trip id. Each TripDetail pairs a definition id with start and end
 * times held as long values, plus separate drop times and durations, schedule days, a student
 * count and the vehicle number. The two ids match the ActualTripId and TripDefinitionId fields
 * that several ApiService calls send.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TripInfo implements Serializable {
    /**
     * Null when the response carries no next_trip_info key.
     */
    @SerializedName("next_trip_info")
    @Expose
    private TripDetail nextTripInfo;

    /**
     * A plain int, so an absent actual_trip_id reads as 0 rather than null.
     */
    @SerializedName("actual_trip_id")
    @Expose
    private int actualTripId;

    @SerializedName("today_trips")
    @Expose
    private ArrayList<TripDetail> todayTrips;

    public TripDetail getNextTripInfo() {
        return nextTripInfo;
    }

    public ArrayList<TripDetail> getTodayTrips() {
        return todayTrips;
    }

    public int getActualTripId() {
        return actualTripId;
    }

    public static class TripDetail implements Serializable {
        //SerializedName attribute is used when the field name of the JSON response differs from the POJO class
        //Expose attribute is used to ignore serialization or deserialization of particular fields in the POJO class
        @SerializedName("schedule_days")
        @Expose
        private ArrayList<Integer> scheduleDays;
        @SerializedName("trip_type")
        @Expose
        private String tripType;
        @SerializedName("no_of_students")
        @Expose
        private int noOfStudents;
        @SerializedName("trip_duration")
        @Expose
        private String tripDuration;
        @SerializedName("trip_duration_drop")
        @Expose
        private String tripDurationDrop;
        /**
         * These times are plain long numbers with no unit stated here; they are kept exactly as
         * received and never converted.
         */
        @SerializedName("drop_trip_end_time")
        @Expose
        private long dropTripEndTime;
        @SerializedName("drop_trip_start_time")
        @Expose
        private long dropTripStartTime;

        @SerializedName("trip_name")
        @Expose
        private String tripName;
        @SerializedName("trip_definition_id")
        @Expose
        private int tripDefinitionId;
        @SerializedName("trip_start_time")
        @Expose
        private long tripStartTime;
        @SerializedName("trip_end_time")
        @Expose
        private long tripEndTime;
        @SerializedName("vehicle_no")
        @Expose
        private String vehicleNo;

        /**
         * Gson can build the object without calling a constructor, so this one serves client code.
         * It makes a detail holding only the id and the two times, and every other field stays
         * null or 0.
         */
        public TripDetail(int tripDefinitionId, long tripStartTime, long tripEndTime) {
            this.tripDefinitionId = tripDefinitionId;
            this.tripStartTime = tripStartTime;
            this.tripEndTime = tripEndTime;
        }

        public long getDropTripEndTime() {
            return dropTripEndTime;
        }

        public long getDropTripStartTime() {
            return dropTripStartTime;
        }

        /**
         * Null when schedule_days is absent; otherwise the list holds boxed Integer values from a
         * JSON number array.
         */
        public ArrayList<Integer> getScheduleDays() {
            return scheduleDays;
        }

        public String getTripType() {
            return tripType;
        }

        public int getNoOfStudents() {
            return noOfStudents;
        }

        public String getTripDuration() {
            return tripDuration;
        }

        public String getTripDurationDrop() {
            return tripDurationDrop;
        }

        public long getTripEndTime() {
            return tripEndTime;
        }

        public long getTripStartTime() {
            return tripStartTime;
        }

        public String getTripName() {
            return tripName;
        }

        public int getTripDefinitionId() {
            return tripDefinitionId;
        }

        public String getVehicleNo() {
            return vehicleNo;
        }
    }
}
