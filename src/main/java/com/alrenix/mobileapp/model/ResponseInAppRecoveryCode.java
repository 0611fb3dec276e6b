/*
 * Holds the recovery code that Gson reads from the recovery_code key.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseInAppRecoveryCode {
    @SerializedName("recovery_code")
    public String recoveryCode;

    public String getRecoveryCode() {
        return recoveryCode;
    }

}
