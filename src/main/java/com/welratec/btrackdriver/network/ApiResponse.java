/*
 * Generic envelope around every server reply: RESULT and MSG report the outcome, and DATA holds
 * the payload typed by each ApiService method. The remaining keys are plain strings, and fields
 * without Expose are still parsed because ApiClient's Gson does not filter on it.
 */
package com.welratec.btrackdriver.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {
    @Expose
    @SerializedName("RESULT")
    public String result;
    @Expose
    @SerializedName("MSG")
    public String msg;

    /**
     * With a raw ApiResponse, Gson fills this with generic maps, lists, strings or doubles.
     */
    @Expose
    @SerializedName("DATA")
    public T data;

    @Expose
    @SerializedName("LICENSE")
    public String license;

    @Expose
    @SerializedName("LNGMSG")
    public String lngMsg;

    @SerializedName("LNGCODE")
    public String lngCode;

    @SerializedName("STATUS")
    public String status;

    @SerializedName("title")
    public String title;

    @SerializedName("updatetext")
    public String updateText;

    @SerializedName("exittext")
    public String exitText;

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public String getLicense() {
        return license;
    }
}
