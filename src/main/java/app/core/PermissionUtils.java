/*
 * Thin wrappers over the AndroidX permission check and request calls.
 */
package app.core;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import app.ui.base.BaseActivity;

/**
 * Utilities for Permission and  Location Services management
 */
public class PermissionUtils {

    // ****************************************************
    // Permissions wrappers
    // ****************************************************

    public static boolean hasPermission(Context context, String permission) {
        // True only when the permission is granted; any other result, such as denied, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(BaseActivity activity, String permission, int requestCode, DialogInterface dialog, int which) {
        // Asks for exactly one permission; the answer is delivered to the activity's
        // permission-result callback under requestCode.
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }
}
