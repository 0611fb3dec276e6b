/*
 * Holds the token that Gson reads from the inapp_token key.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseInAppEnroll {
    @SerializedName("inapp_token")
    public String inappToken;

    public String getInappToken() {
        return inappToken;
    }

}
