/*
 * Reads a result string; isProceed and isWarn match proceed and warn exactly, so any other result
 * makes both false.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseInAppProfileStatus {
    @SerializedName("result")
    public String result;

    public boolean isProceed() {
        return "proceed".equals(result);
    }

    public boolean isWarn() {
        return "warn".equals(result);
    }

}
