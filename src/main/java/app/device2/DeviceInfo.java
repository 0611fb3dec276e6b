/*
 * Reads the running Android release at construction, so each request that serializes this object
 * reports it as os_version.
 */
package app.device2;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * The "device_info" of accounts_status and multi_enroll requests.
 */
public class DeviceInfo {

    @SerializedName("os_version")
    public String osVersion;

    public DeviceInfo(Context context) {
        osVersion = Build.VERSION.RELEASE;
    }
}
