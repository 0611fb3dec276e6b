/*
 * Turns FingerprintManager events into feedback in the dialog's icon and status text. Failures and
 * help messages show a warning that reverts to the hint after 900 ms. A success shows a green
 * message and, 600 ms later, runs the authenticator's success callback and closes the dialog. An
 * error not caused by cancelling falls back to device credentials 900 ms later. The dialog and the
 * authenticator set cancellationSignal and cancelled, which this class reads.
 */
package app.core.auth;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrenix.mobileapp.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    public final FingerprintManager fingerprintManager;
    public final ImageView icon;
    public final DialogCallback dialogCallback;
    public final TextView statusText;
    public CancellationSignal cancellationSignal;
    public boolean cancelled;

    /**
     * Restores the hint colour, text and main icon; showError posts it and a success removes it.
     */
    public Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.fingerprint_hint_color,
                    null));
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(R.drawable.ic_fp_main);
        }
    };

    /**
     * This interface has no methods, and the code casts the instance to FingerprintDialog, so only
     * that class can be passed.
     */
    public interface DialogCallback {
    }

    public FingerprintCallback(FingerprintManager fingerprintManager, ImageView icon,
                               TextView statusText, DialogCallback dialogCallback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.dialogCallback = dialogCallback;
    }

    /**
     * Determine whether this device supports Fingerprints, if there is one or
     * more fingerprints enrolled on this device.
     * @return true if the user has enrolled Fingerprints and the OS supports
     * Fingerprint and hardware is present, false otherwise.
     */
    public boolean isHardwareAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    // region AuthenticationCallback Overrides
    @Override
    public void onAuthenticationError(int errMsgId,
                                      final CharSequence errString) {
        // An error ends the sensor session. When the error comes from cancelling through the
        // signal, cancelled is true and nothing is shown.
        if (!cancelled) {
            showError(errString);
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((FingerprintDialog)dialogCallback).dismissWithFallback();
                }
            }, 900);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // An unrecognised finger does not end the session, so the sensor keeps listening and only
        // the text changes.
        showError(
                icon.getResources().getString(R.string.fingerprint_not_recognized)
        );
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        // The pending hint reset is removed so that it cannot overwrite the success text.
        statusText.removeCallbacks(resetHintRunnable);
        icon.setImageResource(R.drawable.ic_fp_success);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.ftGreen, null)
        );
        statusText.setText(
                statusText.getResources().getString(R.string.fingerprint_success)
        );
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                FingerprintDialog dialog = (FingerprintDialog)dialogCallback;
                FingerprintDialog.DialogListener listener = dialog.listener;

                // The listener is cast to FingerprintAuthenticator, and its success callback runs
                // before the dialog is dismissed.
                if (dialog.listener != null) {
                    Authenticator.ResultCallback successCallback = ((FingerprintAuthenticator)listener).successCallback;
                    if (successCallback != null) {
                        successCallback.onResult();
                    }
                }

                // isAdded guards against dismissing a dialog that was already removed during the
                // 600 ms delay.
                if (dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }, 600);
    }
    // endregion

    public final void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fp_warning);
        statusText.setText(error);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.ftPurple, null)
        );
        // Removing the pending reset first restarts the 900 ms window, so a burst of errors keeps
        // the warning until 900 ms after the last one.
        statusText.removeCallbacks(resetHintRunnable);
        statusText.postDelayed(resetHintRunnable, 900);
    }
}
