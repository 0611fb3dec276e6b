/*
 * Wraps the activity list from the JSON key activity; the list is empty, not null, when that key
 * is absent.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseHistory {

    @SerializedName("activity")
    public List<History> history = new ArrayList<>();

    public List<History> getHistory() {
        return history;
    }

}
