/*
 * Confirms the user with the device's lock-screen credential. With no secure lock screen it
 * reports success at once; otherwise it starts the system confirmation screen, whose result
 * returns to the activity under request code 9100.
 */
package app.core.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.R;

public class KeyguardAuthenticator extends Authenticator {
    public KeyguardAuthenticator(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean isSecure() {
        // A null service or an unsecured keyguard counts as not secure.
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null) {
            return false;
        }

        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }

        return true;
    }

    @Override
    public void authenticate(ResultCallback successCallback, ResultCallback cancelCallback)
        throws UnsupportedOperationException {
        this.successCallback = successCallback;
        this.cancelCallback = cancelCallback;

        if (!isSecure()) {
            successCallback.onResult();
            return;
        }

        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                activity.getResources().getString(R.string.fallback_title),
                activity.getResources().getString(R.string.fallback_description));

        if (intent != null) {
            activity.startActivityForResult(intent, 9100);
        } else {
            // When the system returns no intent, success is reported only if a cancel callback was
            // given; otherwise neither callback runs.
            if (cancelCallback != null) {
                // No option available on this device to authenticate user
                successCallback.onResult();
            }
        }
    }

    @Override
    public void cancel() {}

    /**
     * Returns false whatever the lock screen; isSecure is the check this class relies on.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }
}
