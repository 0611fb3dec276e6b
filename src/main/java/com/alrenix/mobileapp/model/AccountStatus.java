/*
 * Gson model of an account status reply from the server, giving the enrollment flag and time,
 * allowed factors, service logo, user identity and open sessions.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccountStatus {

    /**
     * The empty default lists cover keys missing from the JSON. A key sent as JSON null still sets
     * the field to null.
     */
    @SerializedName("allowed_factors")
    public List<String> allowedFactors = new ArrayList<>();

    @SerializedName("enrolled")
    public boolean enrolled;

    @SerializedName("enrolled_at")
    public String enrolledAt;

    @SerializedName("sessions")
    public List<ResponseSession> sessions = new ArrayList<>();

    @SerializedName("service_logo")
    public String serviceLogo;

    @SerializedName("user_id")
    public String userId;
    @SerializedName("username")
    public String username;

    public List<String> getAllowedFactors() {
        return allowedFactors;
    }

    public String getEnrolledAt() {
        return enrolledAt;
    }

    public String getServiceLogo() {
        return serviceLogo;
    }

    public List<ResponseSession> getSessions() {
        return sessions;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

}
