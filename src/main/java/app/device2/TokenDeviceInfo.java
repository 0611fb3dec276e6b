package app.device2;

import android.content.Context;
import android.text.TextUtils;

import app.device.AppState;

import com.google.gson.annotations.SerializedName;

/**
 * The "device_info" of an enrolment: the device info plus the migration token of an earlier
 * enrolment, if there is one, so the server can join the new account to this device.
 */
public class TokenDeviceInfo extends DeviceInfo {

    @SerializedName("migration_token")
    public String migrationToken;

    public TokenDeviceInfo(Context context) {
        super(context);
        if (!TextUtils.isEmpty(AppState.rawDeviceToken)) {
            migrationToken = AppState.rawDeviceToken;
        }
    }
}
