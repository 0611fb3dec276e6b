/*
 * Describes one server feature flag with its id, name, description, enabled state and a list of
 * per-service parameters, all filled by Gson from the matching JSON keys.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeatureFlag {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("enabled")
    public boolean enabled;

    /**
     * Starts as an empty list, so a response without a params key gives an empty list rather than
     * null.
     */
    @SerializedName("params")
    public List<FeatureFlagParam> params = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FeatureFlagParam> getParams() {
        return params;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
