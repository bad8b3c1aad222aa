/*
 * One entry of the list that ApiService.getServerConfigs returns for an activation key. Gson fills
 * it from the upper-case keys, and the missing Expose marks do no harm because ApiClient's Gson
 * does not filter on them.
 */
package com.welratec.btrackdriver.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerConfig implements Serializable {

    @SerializedName("IPADDRESS") private String ipAddress;
    @SerializedName("SERVERNAME") private String serverName;
    @SerializedName("SERVERURL") private String serverUrl;
    @SerializedName("SENDERID") private String senderId;

    public String getIpAddress() {
        return ipAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSenderId() {
        return senderId;
    }

}
