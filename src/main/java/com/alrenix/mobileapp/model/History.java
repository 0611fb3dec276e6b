/*
 * Represents one account activity record from JSON: a timestamp in seconds, its details and the
 * country of the device that logged in.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class History {

    @SerializedName("timestamp")
    public long         timestamp;

    @SerializedName("details")
    public HistoryDetails details;

    @SerializedName("login_dev_country")
    public String       country;

    public String getCountry() {
        return country;
    }

    public Date getDate() {
        // Converts seconds to the milliseconds Date expects; a timestamp of 1500 becomes 1,500,000
        // ms.
        return new Date(timestamp * 1000);
    }

    public HistoryDetails getDetails() {
        return details;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
