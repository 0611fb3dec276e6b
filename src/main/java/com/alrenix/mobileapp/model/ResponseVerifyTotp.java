/*
 * Gson model for the TOTP verify reply: the enrolment time and service logo as raw strings, plus
 * the allowed factors.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseVerifyTotp {
    @SerializedName("enrolled_at")
    public String enrolledAt;
    @SerializedName("service_logo")
    public String serviceLogo;
    /**
     * Starts as an empty list, so a reply without the key still gives callers a list they can
     * iterate.
     */
    @SerializedName("allowed_factors")
    public List<String> allowedFactors = new ArrayList<>();

    public List<String> getAllowedFactors() {
        return allowedFactors;
    }

    public String getEnrolledAt() {
        return enrolledAt;
    }

    public String getServiceLogo() {
        return serviceLogo;
    }
}
