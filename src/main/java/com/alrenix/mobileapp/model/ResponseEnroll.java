/*
 * Pairs the enrolled account with its device record, both read by Gson from the enrollment
 * response.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class ResponseEnroll {

    @SerializedName("account")
    public Account account;

    @SerializedName("device")
    public Device  device;

    public Account getAccount() {
        return account;
    }

    public Device getDevice() {
        return device;
    }

}
