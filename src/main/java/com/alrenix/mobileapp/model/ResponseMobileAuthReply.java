/*
 * Gson model for a reply with result, reason and reply strings, each read through a getter. Any
 * key missing from the JSON leaves its field null.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseMobileAuthReply {
    @SerializedName("result")
    public String result;
    @SerializedName("reason")
    public String reason;
    @SerializedName("reply")
    public String reply;

    public String getReason() {
        return reason;
    }

    public String getReply() {
        return reply;
    }

    public String getResult() {
        return result;
    }
}
