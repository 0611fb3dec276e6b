/*
 * Holds a device record from the server: its udid, its token and a migration token, filled by Gson
 * from the JSON keys of the same names and read through plain getters.
 */
package com.alrenix.mobileapp.model;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("udid")
    public String             udid;

    @SerializedName("token")
    public String             token;

    @SerializedName("migration_token")
    public String             migrationToken;

    public String getMigrationToken() {
        return migrationToken;
    }

    public String getToken() {
        return token;
    }

    public String getUdid() {
        return udid;
    }

}
