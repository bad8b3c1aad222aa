/*
 * Holds the students of one stop or trip, as returned by getTripStudents, getTripStudentsByPoint
 * and getActualTripStudents in ApiService. It pairs a PointInfo (the stop's name, address and trip
 * type) with a list of StudentInfo records. Each StudentInfo mixes parsed server fields with a
 * selection flag, sort order and rank that the client sets. It also turns student_was into a
 * bracketed label and never returns a null action. Unlike most models here, none of these classes
 * is Serializable.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripStudents {

    /**
     * Null when student_info is absent from the reply.
     */
    @SerializedName("student_info")
    @Expose
    private ArrayList<StudentInfo> studentInfo;
    @SerializedName("point_info")
    @Expose
    private PointInfo pointInfo;

    public ArrayList<StudentInfo> getStudentInfo() {
        return studentInfo;
    }

    public PointInfo getPointInfo() {
        return pointInfo;
    }

    public static class PointInfo {
        //SerializedName attribute is used when the field name of the JSON response differs from the POJO class
        //Expose attribute is used to ignore serialization or deserialization of particular fields in the POJO class
        @SerializedName("point_name")
        @Expose
        private String pointName;
        @SerializedName("point_address")
        @Expose
        private String pointAddress;
        @SerializedName("trip_type")
        @Expose
        private String tripType;


        public String getPointName() {
            return pointName;
        }

        public String getPointAddress() {
            return pointAddress;
        }

        public String getTripType() {
            return tripType;
        }

    }

    /**
     * ApiService.getStudentsList also returns a bare list of these records, without any PointInfo.
     */
    public static class StudentInfo {
        //SerializedName attribute is used when the field name of the JSON response differs from the POJO class
        //Expose attribute is used to ignore serialization or deserialization of particular fields in the POJO class
        @SerializedName("class")
        @Expose
        private String className;
        /**
         * Read by both isAttend and isPresent, which return this same value.
         */
        @SerializedName("is_attend")
        @Expose
        private boolean isAttend;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("tag")
        @Expose
        private String tag;
        @SerializedName("action")
        @Expose
        private String action;
        /**
         * selected, sortOrder and rank carry no SerializedName and are meant for the setters. Gson
         * would still fill them from JSON keys of the same names, and otherwise they start as
         * false or 0.
         */
        private boolean selected;
        @SerializedName("other_trip_student")
        @Expose
        private boolean otherTripStudent;

        private int sortOrder;
        private int rank;

        /**
         * Returns an empty string when student_was is null or empty. Otherwise it wraps the value
         * in brackets with a space on each side, so "X" becomes " (X) " and can sit between other
         * text.
         */
        public String getStudentWasLabel() {
            if(studentWas == null || studentWas.equalsIgnoreCase("")){
                return "";
            }
            return " (".concat(studentWas).concat(") ");
        }
        /**
         * Declared after the method that reads it; field order makes no difference to Java or to
         * Gson.
         */
        @SerializedName("student_was")
        @Expose
        private String studentWas;

        @SerializedName("division")
        @Expose
        private String division;
        @SerializedName("other_point_student")
        @Expose
        private boolean otherPointStudent;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        @SerializedName("student_id")
        @Expose
        private int studentId;

        @SerializedName("imageid")
        @Expose
        private int imageId;
        @SerializedName("address")
        @Expose
        private String address;

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getClassName() {
            return className;
        }

        public boolean isAttend() {
            return isAttend;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Null becomes an empty string, so callers can compare or print the action without a null
         * check; after setAction(null) it does the same.
         */
        public String getAction() {
            if(action == null) {
                return "";
            }
            return action;
        }

        public boolean isOtherTripStudent() {
            return otherTripStudent;
        }

        public String getDivision() {
            return division;
        }

        public boolean isOtherPointStudent() {
            return otherPointStudent;
        }

        public String getLastName() {
            return lastName;
        }

        public int getStudentId() {
            return studentId;
        }

        public boolean isPresent() {
            return isAttend;
        }

        public int getImageId() {
            return imageId;
        }

        public String getAddress() {
            return address;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public int getRank() {
            return rank;
        }
    }

}
