/*
 * Maps the account status response: account statuses, a flag saying whether the token needs
 * resetting, feature flags and messages.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResponseAccountsStatus {

    /**
     * All three lists start empty, so keys missing from the JSON leave empty lists instead of
     * null.
     */
    @SerializedName("accounts")
    public List<AccountStatus> statuses        = new ArrayList<>();

    @SerializedName("needs_token_reset")
    public boolean             needsTokenReset;

    @SerializedName("feature_flags")
    public List<FeatureFlag>   featureFlags = new ArrayList<>();

    @SerializedName("messages")
    public List<ApiMessage>    messages = new ArrayList<>();

    public List<FeatureFlag> getFeatureFlags() {
        return featureFlags;
    }

    public List<ApiMessage> getMessages() {
        return messages;
    }

    public boolean isNeedsTokenReset() {
        return needsTokenReset;
    }

    public List<AccountStatus> getStatuses() {
        return statuses;
    }

}
