/*
 * Holds one flag parameter from JSON: whether it is enabled and the service ids it applies to,
 * with the id list empty when the key is missing.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeatureFlagParam {

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("service_ids")
    public List<String> serviceIds = new ArrayList<>();

    public List<String> getServiceIds() {
        return serviceIds;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
