/*
 * Holds the activation code that Gson reads from the activation_code key.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseInAppActivationCode {
    @SerializedName("activation_code")
    public String activationCode;

    public String getActivationCode() {
        return activationCode;
    }
}
