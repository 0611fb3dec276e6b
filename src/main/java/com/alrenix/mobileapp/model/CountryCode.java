/*
 * Gson model of one country entry read from the JSON keys code, dial_code and name, with plain
 * getters and setters.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class CountryCode {
    @SerializedName("code")
    public String code;

    @SerializedName("dial_code")
    public String dialCode;

    @SerializedName("name")
    public String name;

    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }
    public String getDialCode() {
        return dialCode;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
