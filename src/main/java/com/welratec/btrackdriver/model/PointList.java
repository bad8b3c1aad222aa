/*
 * Models the stop list that ApiService.getPointList returns: a student count plus one PointDetail
 * per stop, each with coordinates, a name, a location text, its students and a visited flag. Gson
 * fills every field that has a SerializedName key. Note has no such key and is normally set on the
 * client through setNote. The visited flag starts from the server's is_visited value and can be
 * changed locally with setVisited.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PointList implements Serializable {

    @SerializedName("total_students")
    @Expose
    private int totalStudents;
    /**
     * Null rather than empty when the response has no point_detail key, so code that loops over it
     * has to check first.
     */
    @SerializedName("point_detail")
    @Expose
    private ArrayList<PointDetail> pointDetails;

    public ArrayList<PointDetail> getPointDetails() {
        return pointDetails;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public static class PointDetail implements Serializable {
        //SerializedName attribute is used when the field name of the JSON response differs from the POJO class
        //Expose attribute is used to ignore serialization or deserialization of particular fields in the POJO class
        @SerializedName("students")
        @Expose
        private ArrayList<Object> students;
        @SerializedName("is_visited")
        @Expose
        private boolean visited;
        @SerializedName("longitude")
        @Expose
        private double longitude;
        @SerializedName("latitude")
        @Expose
        private double latitude;
        @SerializedName("location")
        @Expose
        private String location;
        @SerializedName("point_name")
        @Expose
        private String pointName;
        @SerializedName("student_point_id")
        @Expose
        private int studentPointId;

        /**
         * Without a SerializedName, Gson matches a JSON key literally named note; if there is
         * none, it stays null until setNote is called.
         */
        private String note;

        public ArrayList<Object> getStudents() {
            return students;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setVisited(boolean visited) {
            this.visited = visited;
        }

        public boolean isVisited() {
            return visited;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public String getLocation() {
            return location;
        }

        public String getPointName() {
            return pointName;
        }

        public int getStudentPointId() {
            return studentPointId;
        }

        public String getNote() {
            return note;
        }
    }
}
