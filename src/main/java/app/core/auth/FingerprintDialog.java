/*
 * The fingerprint prompt that FingerprintAuthenticator shows: it builds the layout and a
 * FingerprintCallback, listens on the sensor while resumed and stops while paused. The
 * authenticator must set listener and cryptoObject before showing it, because the cancel button,
 * dismissWithFallback and onResume use them. The cancel button reports cancelCallback and closes
 * the dialog; missing hardware and sensor errors end in dismissWithFallback.
 */
package app.core.auth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrenix.mobileapp.R;

public class FingerprintDialog extends DialogFragment implements TextView.OnEditorActionListener, FingerprintCallback.DialogCallback {

    public DialogListener listener;

    public Activity activity;
    public FingerprintCallback callback;
    public Button cancelButton;
    public View fingerprintContainer;
    public FingerprintManager.CryptoObject cryptoObject;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which gets the fingerprint service from it.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do not create a new Fragment when the Activity is re-created such as orientation changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FtAppTheme_Dialog_Alert_Light);
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(R.string.fingerprint_action);

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    Authenticator.ResultCallback cancelCallback = ((FingerprintAuthenticator)listener).cancelCallback;
                    if (cancelCallback != null) {
                        cancelCallback.onResult();
                    }
                }
                dismissAllowingStateLoss();
            }
        });
        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        // The callback receives this dialog and later casts it to FingerprintDialog to dismiss it
        // or reach listener.
        callback = new FingerprintCallback(
                activity.getSystemService(FingerprintManager.class),
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status),
                this
        );

        cancelButton.setText(R.string.cancel);
        fingerprintContainer.setVisibility(View.VISIBLE);

        if (!callback.isHardwareAvailable()) {
            // Posted: while its view is made the dialog can't be dismissed yet, and only once
            // resumed does dismissWithFallback run the fallback.
            v.post(this::dismissWithFallback);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing ends the sensor session; cancelled is set first so that the resulting error
        // callback does not start the fallback.
        CancellationSignal cancellationSignal = callback.cancellationSignal;
        if (cancellationSignal != null) {
            callback.cancelled = true;
            cancellationSignal.cancel();
            callback.cancellationSignal = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without hardware or an enrolled fingerprint, nothing listens; the fallback posted in
        // onCreateView handles that case.
        if (!callback.isHardwareAvailable()) {
            return;
        }

        // A cancelled CancellationSignal cannot be reused, so each resume creates a new one and
        // clears cancelled, starting a fresh session with the same cryptoObject.
        CancellationSignal cancellationSignal = callback.cancellationSignal =
                new CancellationSignal();
        callback.cancelled = false;
        callback.fingerprintManager.authenticate(cryptoObject, cancellationSignal,
                0, callback, null);
        callback.icon.setImageResource(R.drawable.ic_fp_main);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves editor actions unhandled.
        return false;
    }

    public interface DialogListener {
    }

    public final void dismissWithFallback() {
        // The fallback runs only while the dialog is resumed, so a dismissal while paused just
        // closes the dialog.
        if (isResumed()) {
            if (listener != null) {
                ((FingerprintAuthenticator)listener).runFallback();
            }
        }

        // isAdded avoids dismissing a fragment that is no longer attached; state loss is allowed
        // because this can run after onSaveInstanceState.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }

    }
}
