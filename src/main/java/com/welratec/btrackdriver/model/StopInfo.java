package com.welratec.btrackdriver.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StopInfo {

    //SerializedName attribute is used when the field name of the JSON response differs from the POJO class
    //Expose attribute is used to ignore serialization or deserialization of particular fields in the POJO class
    @Expose @SerializedName("point_status")
    private String pointStatus;
    @Expose @SerializedName("point_id")
    private int pointId;

    @Expose @SerializedName("students")
    private String students;
    @Expose @SerializedName("type")
    private String type;

    public String getPointStatus() {
        return pointStatus;
    }

    public int getPointId() {
        return pointId;
    }

    public String getStudents() {
        if(students == null) {
            return "0";
        }
        return students;
    }

    public String getTypeLabel() {
        if(type == null){
            return "";
        }
        return " (".concat(type).concat(")");
    }
}
