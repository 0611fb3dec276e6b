/*
 * Holds the details of one activity record from JSON and turns its raw codes into display values:
 * the factor code into a label and the result into a success flag.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HistoryDetails {

    @SerializedName("type")
    public String                      type;

    @SerializedName("result")
    public String                      result;

    @SerializedName("reason")
    public String                      reason;

    @SerializedName("factor")
    public String                      factor;

    @SerializedName("login_device_ip")
    public String                      loginDeviceIP;

    public String getFactor() {
        return factor;
    }

    /**
     * Unmodifiable, so the two factor labels cannot be changed at run time.
     */
    public static final Map<String, String> FACTOR_NAMES;
    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("approve", "Approve Push");
        aMap.put("qr_code", "QR Code");
        FACTOR_NAMES = Collections.unmodifiableMap(aMap);
    }

    public String getFactorName() {
        // Returns null for any factor code other than approve or qr_code, including a null factor.
        return FACTOR_NAMES.get(factor);
    }

    public String getLoginDeviceIP() {
        return loginDeviceIP;
    }

    public String getReason() {
        return reason;
    }

    public String getResult() {
        return result;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        // Only the exact string allow counts as success; any other result, or none, counts as a
        // failure.
        return "allow".equals(result);
    }

}
