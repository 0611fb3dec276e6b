/*
 * Gson model for the session details returned by the session info call, exposed through plain
 * getters that do no checks or conversion.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseSession {
    @SerializedName("session_token")
    public String sessionToken;
    @SerializedName("session_id")
    public String sessionId;
    @SerializedName("service_id")
    public String serviceId;
    @SerializedName("factor")
    public String factor;
    @SerializedName("user_id")
    public String userId;
    /**
     * Because it is a primitive, timeout stays 0 when the JSON lacks it, so a missing value looks
     * the same as an explicit zero.
     */
    @SerializedName("timeout")
    public long timeout;
    /**
     * This flag and requestUserLocation are boxed, so a reply without the key leaves them null,
     * and unboxing them directly would throw.
     */
    @SerializedName("approve_combo")
    public Boolean approveCombo;
    @SerializedName("dtbd")
    public Dtbd dtbd;
    @SerializedName("type")
    public String type;
    @SerializedName("request_user_location")
    public Boolean requestUserLocation;

    public String getSessionToken() { return sessionToken; }
    public String getSessionId() { return sessionId; }
    public String getServiceId() {
        return serviceId;
    }
    public String getFactor() {
        return factor;
    }
    public String getUserId() {
        return userId;
    }
    public long getTimeout() { return timeout; }
    public Boolean getApproveCombo() {
        return approveCombo;
    }
    public Boolean getRequestUserLocation() {
        return requestUserLocation;
    }
    public Dtbd getDtbd(){ return dtbd; }
    public String getType() {
        return type;
    }
}
