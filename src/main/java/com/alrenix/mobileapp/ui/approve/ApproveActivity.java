/*
 * Shows one pending session for the user to approve or decline, counts down to its expiry and
 * posts the chosen outcome to the server. The session arrives as an intent extra. onCreate picks
 * an authenticator and decides whether location is gathered, and a self-reposting runnable drives
 * the countdown bar. A button tap goes to handleSessionAction, which may authenticate, then call
 * waitForLocation, then sendReply, which signs and sends the reply. Expiry, cancellation and a
 * finished reply all end through finishWithResult, while the shared loading flag keeps a single
 * reply in flight and survives recreation.
 */
package com.alrenix.mobileapp.ui.approve;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.device.AppState;
import app.approve.queue.PendingSession;
import app.core.DeviceKeys;
import app.core.DismissRunnable;
import app.core.LocationTracker;
import app.core.PermissionUtils;
import app.core.Preferences;
import app.core.SafeProgressDialog;
import app.core.auth.Authenticator;
import app.core.auth.FingerprintAuthenticator;
import app.core.auth.KeyguardAuthenticator;
import app.crypto.CryptoHelper;
import app.ui.base.BaseActivity;

import net.api.ApiProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.mobileapp.net.fcm.FTFcmListenerService;
import com.alrenix.mobileapp.ui.more.MoreFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.alrenix.mobileapp.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ApproveActivity extends BaseActivity {

    public static final String TAG = ApproveActivity.class.getSimpleName();

    /**
     * Chosen once in onCreate before populateViews runs, because populateViews and the approve
     * path both call into it.
     */
    public Authenticator authHelper;

    @BindView(R.id.approve_dtbd)
    public TextView approveDtbd;
    @BindView(R.id.approve_username)
    public TextView username;
    @BindView(R.id.approve_service_image)
    public ImageView serviceImage;
    @BindView(R.id.approve_progress)
    public ProgressBar progressBar;
    @BindView(R.id.approve_date)
    public TextView dateLabel;
    @BindView(R.id.approve_accept_button)
    public LinearLayout approveButton;
    @BindView(R.id.approve_decline_button_text)
    public TextView declineButtonText;
    @BindView(R.id.approve_accept_button_text)
    public TextView acceptButtonText;

    /**
     * Replaced by onNewIntent. Its state field carries the user's decision, and expiresAtMillis
     * drives the countdown and the location wait.
     */
    public PendingSession session;
    public SafeProgressDialog enrolmentDialog;
    public SafeProgressDialog locationDialog;
    /**
     * True only when the session asks for location, the geofencing preference is on, location
     * services are enabled and, at API 29 or lower, a location permission is held. It gates
     * waiting for a fix and stopping location updates.
     */
    public boolean geofencingActive;

    /**
     * Set while a reply is in flight. It makes sendReply ignore repeat calls, and it is saved
     * across recreation so the loading dialog comes back.
     */
    public boolean loading;

    public Handler handler = null;
    /**
     * Keeps onResume from posting the countdown a second time while it is already scheduled.
     */
    public boolean progressRunning = false;

    /**
     * @see androidx.fragment.app.FragmentActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve);

        // inject libs
        ButterKnife.bind(this);

        // Without a session there is nothing to show, so the activity ends at once.
        session = getIntent().getParcelableExtra("session");

        if (session == null) {
            // still an orphan activity => finish!
            finish();
            return;
        }

        // init authenticator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fallback chain: on API 23 and up, fingerprint if available, else the device keyguard
            // if it is secure, else the plain Authenticator. Below 23 the fingerprint step is
            // skipped.
            FingerprintAuthenticator fAuthHelper = new FingerprintAuthenticator(this);

            if (fAuthHelper.isAvailable()) {
                authHelper = fAuthHelper;
            } else { // fallback authenticator
                KeyguardAuthenticator kAuthHelper = new KeyguardAuthenticator(this);

                if (kAuthHelper.isSecure()) {
                    authHelper = kAuthHelper;
                } else { // fallback authenticator
                    authHelper = new Authenticator(this);
                }
            }
        } else { // fallback authenticator
            KeyguardAuthenticator kAuthHelper = new KeyguardAuthenticator(this);

            if (kAuthHelper.isSecure()) {
                authHelper = kAuthHelper;
            } else { // fallback authenticator
                authHelper = new Authenticator(this);
            }
        }

        // Created on the main thread's looper; the countdown reposts itself through it.
        handler = new Handler();

        populateViews();

        // Above API 29 no location permission is checked at this point; all other conditions still
        // apply.
        if (session.requestUserLocation &&
            Preferences.getBoolean(getApplicationContext(), "PROPERTY_GEOFENCING_ENABLED") &&
            isLocationEnabled(getApplicationContext()) &&
            (Build.VERSION.SDK_INT > 29 ||
                PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION))) {

            geofencingActive = true;
        } else {
            geofencingActive = false;
        }

        // With geofencing active, tracking starts with a permission check. Otherwise a requested
        // location is cleared, so sendReply reports only an error code.
        if (geofencingActive) {
            LocationTracker.getInstance(1, getApplicationContext(), this).checkLocationPermission();
        } else if (session.requestUserLocation) {
            LocationTracker.getInstance(0, getApplicationContext(), this);
            LocationTracker.lastLocation = null;
        }

        // Starts the countdown immediately; progressUpdater then keeps itself running.
        runOnUiThread(progressUpdater);
    }

    /**
     * @see BaseActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Dismissed before destruction so the dialog does not outlive its window. Nulling it makes
        // showLoading build a fresh one next time.
        if (enrolmentDialog != null && enrolmentDialog.isShowing()) {
            enrolmentDialog.dismiss();
        }

        enrolmentDialog = null;

        super.onDestroy();
    }

    /**
     * @see BaseActivity#onNewIntent(Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A repeat launch for this activity arrives here instead of as a new instance. The cancel
        // flag set by createIntent closes the screen without a reply.
        session = intent.getParcelableExtra("session");
        FirebaseCrashlytics.getInstance().setCustomKey("session_id", session.sessionId);

        if (intent.getBooleanExtra("cancel_session", false)) {
            finishWithResult(getApplicationContext(), session);
            return;
        }

        // Any authentication still running belongs to the previous session, so it is cancelled
        // before the views are refilled.
        if (authHelper != null) {
            authHelper.cancel();
        }

        populateViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the countdown while paused and clearing the flag lets onResume start it again.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            progressRunning = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request codes 4 and 5 are handled here, or any code once coarse location is already
        // held.
        if (requestCode == 4 ||
            requestCode == 5 ||
            PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

            // If access was granted now or coarse location is already held, continue with the
            // location settings check. Otherwise record error 103 on the tracker, the same code
            // sendReply sets when neither location permission is held.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

                handleLocationSettings(this);
            } else {
                LocationTracker.getInstance(getApplicationContext(), this);
                LocationTracker.errorCode = 103;

                // If the settings fragment is showing, update its permission state. States 1 and 2
                // become 3 when location services are on and 5 when they are off, and only state 2
                // shows an alert first.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                if (fragment instanceof MoreFragment) {
                    MoreFragment moreFragment = (MoreFragment) fragment;

                    if (null != moreFragment) {
                        int permissionState = moreFragment.permissionState;

                        if (permissionState == 1 || permissionState == 2) {

                            if (isLocationEnabled(getApplicationContext())) {
                                if (moreFragment.permissionState == 2) {
                                    moreFragment.showGeofencingAlert(R.string.geofencing_enable_alert_message_location_permission);
                                }

                                moreFragment.permissionState = 3;
                            } else {
                                if (moreFragment.permissionState == 2) {
                                    moreFragment.showGeofencingAlert(R.string.geofencing_enable_alert_message_location_services_and_permission);
                                }

                                moreFragment.permissionState = 5;
                            }

                            moreFragment.refreshAdapter();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9100 with RESULT_OK continues at waitForLocation, the same step the
        // authentication success callback takes.
        if (requestCode == 9100) {
            if (resultCode == RESULT_OK) {

                waitForLocation();
            }
        } else if (requestCode == 1000) {

            // For request 1000, OK clears the error and restarts updates only when the tracker
            // priority is 1; a cancel records error 103.
            if (resultCode == RESULT_OK) {
                LocationTracker.getInstance(getApplicationContext(), this);

                if (LocationTracker.priority == 1) {
                    LocationTracker.getInstance(getApplicationContext(), this);
                    LocationTracker.errorCode = 0;

                    LocationTracker.getInstance(getApplicationContext(), this).requestLocationUpdates();
                }
            } else if (resultCode == RESULT_CANCELED) {
                LocationTracker.getInstance(getApplicationContext(), this);
                LocationTracker.errorCode = 103;
            }
        } else {
            // Other request codes are left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @see BaseActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restarts the countdown if pause or stop removed it. It also shows the loading dialog
        // again when a reply was still pending, for example after recreation.
        if (session != null && !progressRunning) {
            runOnUiThread(progressUpdater);
        }

        // handle loading
        if (loading) {
            showLoading();
        }
    }

    /**
     * Countdown tick on the main thread. It computes the whole seconds left until
     * session.expiresAtMillis, colours the bar, and finishes the session once time is up. Example:
     * 30000 ms left gives 30 s and progress 30 * 100 / 60 = 50; the scale treats 60 seconds as a
     * full bar.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

            long current = calendar.getTimeInMillis();

            int remainingSeconds = (int) (session.expiresAtMillis - current) / 1000;

            // Seven seconds or fewer turns the bar purple, otherwise it stays green.
            if (remainingSeconds <= 7) {
                progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.ftPurple), PorterDuff.Mode.SRC_IN);
            } else {
                progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.ftGreen), PorterDuff.Mode.SRC_IN);
            }

            progressBar.setProgress(remainingSeconds * 100 / 60);

            if (remainingSeconds <= 0) {
                finishWithResult(getApplicationContext(), session);
                progressRunning = false;
            }
            // Reposts itself every 500 ms. Only the removeCallbacks calls in onPause and onStop
            // break this loop.
            handler.postDelayed(progressUpdater, 500);
            progressRunning = true;
        }
    };

    /**
     * @see BaseActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            progressRunning = false;
        }
    }

    /**
     * @see BaseActivity#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the loading flag is saved; onResume uses the restored value to show the dialog
        // again.
        outState.putBoolean("is_loading", loading);
        super.onSaveInstanceState(outState);
    }

    /**
     * @see BaseActivity#onRestoreInstanceState(Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        loading = inState.getBoolean("is_loading", false);
    }

    /**
     * Fills the labels from the session, but the date label shows the current time, not a time
     * from the session. The fingerprint icon appears only when the authenticator reports that it
     * is available.
     */
    public final void populateViews() {
        approveDtbd.setText(DeviceKeys.formatDtbd(session.dtbd));
        approveDtbd.setTypeface(DeviceKeys.getDtbdTypeface(this));

        username.setText(session.account.getUsername());

        String formattedDate = DateFormat.format("dd/MM/yyyy HH:mm zzzz", new Date()).toString();
        dateLabel.setText(formattedDate);

        // show fingerprint icon in approve button
        if (authHelper.isAvailable()) {
            ImageView imageView = approveButton.findViewById(R.id.approve_accept_button_icon);
            imageView.setImageResource(R.drawable.icn_btn_fingerprint);
        }

        acceptButtonText.setTypeface(DeviceKeys.getButtonTypeface(this));
        declineButtonText.setTypeface(DeviceKeys.getButtonTypeface(this));
    }

    public final void showLoading() {
        // Runs 600 ms after sendReply. If hideLoading has already cleared the flag, the dialog is
        // never shown.
        if (!loading) {
            return;
        }

        // Built once and reused until hideLoading or onDestroy nulls it. It cannot be cancelled,
        // so the user cannot leave while a reply is pending.
        if (enrolmentDialog == null) {
            enrolmentDialog = new SafeProgressDialog(this, R.style.FtAppTheme_Dialog_Alert);
            enrolmentDialog.setTitle(R.string.app_name);
            enrolmentDialog.setMessage(getString(R.string.alert_msg_user_enrolment_in_progress));
            enrolmentDialog.setIndeterminate(true);
            enrolmentDialog.setCancelable(false);
        }

        enrolmentDialog.show();
    }

    /**
     * The cancel flag is read only in onNewIntent, where true finishes the screen without a reply.
     */
    public static Intent createIntent(Context context, PendingSession session, boolean cancel) {
        Intent intent = new Intent(context, ApproveActivity.class);

        intent.putExtra("session", session);
        intent.putExtra("cancel_session", cancel);

        return intent;
    }

    /**
     * Entry point for both buttons; it reads the decision from session.state. APPROVE on a secure
     * device asks for authentication on the UI thread and continues only from the success
     * callback. On a device without a secure lock it replies straight away. A failed
     * authentication leaves the screen open for another try.
     */
    public synchronized void handleSessionAction(final Activity activity, final PendingSession session) {
        if (session == null) {
            return;
        }

        // dispatch on the outcome
        switch (session.state) {
            case UNKNOWN:
                return;
            case APPROVE:
                if (authHelper.isSecure()) {
                    Authenticator.ResultCallback successCallback = () -> {
                        waitForLocation();
                    };

                    Authenticator.ResultCallback failureCallback = () -> {
                        // do nothing
                    };

                    runOnUiThread(() -> {
                        // An UnsupportedOperationException from authenticate is swallowed, so that
                        // tap leaves the screen unchanged.
                        try {
                            authHelper.authenticate(successCallback, failureCallback);
                        } catch (UnsupportedOperationException uoe) {
                        }
                    });
                    return;
                }
                sendReply();
                break;
            case REJECT_INITIAL:
                // Re-enters with REJECT_NO_FRAUD, which the case below answers, so this recursion
                // ends after one step.
                session.state = PendingSession.SessionOutcome.REJECT_NO_FRAUD;
                handleSessionAction(activity, session);
                break;
            case REJECT_NO_FRAUD:
            case REJECT_FRAUD:
                sendReply();
                break;
        }

        // Reject outcomes stop location updates here. Approve skips this step, because
        // waitForLocation may still need updates.
        if (session.state != PendingSession.SessionOutcome.APPROVE &&
            geofencingActive) {
            LocationTracker.getInstance(getApplicationContext(), this).stopLocationUpdates();
        }
    }

    /**
     * Decides whether to hold the reply for a location fix. It waits only when geofencing is
     * active, no fix exists yet, more than 4000 ms remain and the tracker reports error code 0. In
     * every other case it replies at once.
     */
    public final void waitForLocation() {
        long waitMillis;

        boolean locationPending;

        if (geofencingActive) {
            LocationTracker.getInstance(getApplicationContext(), this);

            if (LocationTracker.lastLocation == null &&
                getRemainingMillis() > 4000) {
                LocationTracker.getInstance(getApplicationContext(), this);

                if (LocationTracker.errorCode == 0) {
                    locationPending = true;
                } else {
                    locationPending = false;
                }
            } else {
                locationPending = false;
            }
        } else {
            locationPending = false;
        }

        if (!locationPending) {
            sendReply();
        } else {
            if (locationDialog == null) {
                locationDialog = new SafeProgressDialog(this, R.style.FtAppTheme_Dialog_Alert);
                locationDialog.setMessage(getString(R.string.geofencing_location_loading_message));
                locationDialog.setIndeterminate(true);
                locationDialog.setCancelable(false);
            }

            // Waits the smaller of 5000 ms and the time left minus a 4000 ms margin. Example: 7000
            // ms left gives 3000 ms, and 20000 ms left gives 5000 ms.
            if (getRemainingMillis() - 4000 < 5000) {
                waitMillis = getRemainingMillis() - 4000;
            } else {
                waitMillis = 5000;
            }

            // Dismissing the dialog sends the reply. The listener is set on each call because the
            // dialog is reused.
            locationDialog.setOnDismissListener(dialog -> {
                sendReply();
            });

            // show the dialog and dismiss it once the waiting time is over
            locationDialog.show();
            SafeProgressDialog.handler.postDelayed(new DismissRunnable(locationDialog), waitMillis);
        }
    }

    /**
     * Negative once the session has expired.
     */
    public final long getRemainingMillis() {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

        long current = calendar.getTimeInMillis();

        return session.expiresAtMillis - current;
    }

    /**
     * Builds and sends the reply. The loading guard blocks repeat calls, such as a second tap or
     * the location dialog's dismissal, until hideLoading clears it.
     */
    public final void sendReply() {
        if (loading) {
            return;
        }

        // The dialog is delayed so that quick replies finish without it flashing.
        loading = true;

        // Show loading after 600 ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showLoading();
        }, 600L);

        HashMap<String, Object> data = new HashMap<>();
        data.put("reply", session.getDecisionName());
        data.put("device_status", new DeviceStatus(this));

        // from_uri is added only when it is true.
        if (session.fromUri) {
            data.put("from_uri", session.fromUri);
        }

        // sign the DTBD and add it to the signature field
        String dtbd = DeviceKeys.formatDtbd(session.dtbd);
        // Only an approval carries a signature, made over the formatted DTBD with AppState's RSA
        // private key. If signing throws, the error is recorded and the reply goes out without it.
        if (session.state == PendingSession.SessionOutcome.APPROVE && dtbd !=
            null) {
            try {
                String signatureBlob =
                    CryptoHelper.buildSignedBlob(dtbd, AppState.rsaKeyPair.getPrivate());
                data.put("signature", signatureBlob);
            } catch (NoSuchAlgorithmException | IOException | InvalidKeyException | SignatureException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // When location was requested, a location object is always sent. It holds coordinates plus
        // the current error code when a fix exists and the geofencing preference is on, and only
        // an error code otherwise.
        if (session.requestUserLocation) {
            LocationTracker instance = LocationTracker.getInstance(getApplicationContext(), this);

            Location lastLocation = LocationTracker.lastLocation;
            JsonObject location = new JsonObject();

            try {
                if (lastLocation != null && Preferences.getBoolean(LocationTracker.appContext, "PROPERTY_GEOFENCING_ENABLED")) {
                    location.addProperty("latitude", lastLocation.getLatitude());
                    location.addProperty("longitude", lastLocation.getLongitude());
                    location.addProperty("timestamp", lastLocation.getTime());
                    location.addProperty("accuracy", lastLocation.getAccuracy());

                    JsonObject error = new JsonObject();
                    error.addProperty("code", LocationTracker.errorCode);
                    location.add("error", error);
                    location.add("attributes", instance.buildSecurityInfo(lastLocation));
                } else {
                    // no location available: work out why, unless an error is already set
                    if (LocationTracker.errorCode == 0) {
                        // Checked in this order, first match wins: preference off gives 100,
                        // location services off gives LOCATION_ERROR, neither permission gives
                        // 103, no connected network gives 106, and anything else gives 101.
                        if (!Preferences.getBoolean(LocationTracker.appContext, "PROPERTY_GEOFENCING_ENABLED")) {
                            LocationTracker.errorCode = 100;
                        } else if (!((BaseActivity) LocationTracker.activity).isLocationEnabled(LocationTracker.appContext)) {
                            LocationTracker.errorCode = LocationTracker.LOCATION_ERROR;
                        } else if (!PermissionUtils.hasPermission(LocationTracker.appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !PermissionUtils.hasPermission(LocationTracker.appContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            LocationTracker.errorCode = 103;
                        } else {
                            NetworkInfo activeNetworkInfo = ((ConnectivityManager) ((BaseActivity) LocationTracker.activity)
                                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                LocationTracker.errorCode = 106;
                            } else {
                                LocationTracker.errorCode = 101;
                            }
                        }
                    }

                    JsonObject error = new JsonObject();
                    error.addProperty("code", LocationTracker.errorCode);
                    location.add("error", error);
                    location.add("attributes", instance.buildSecurityInfo(null));
                }
            } catch (Exception e) {
                // Any failure while building the location is recorded, and the object is sent as
                // it stands, possibly only partly filled.
                FirebaseCrashlytics.getInstance().setCustomKey("device_udid",
                    "getSerializedLocation JSONException:" + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(new Exception("Location Error"));
            }

            data.put("user_location", location);
        }

        // The fix has been read into the body, so updates are no longer needed.
        if (geofencingActive) {
            LocationTracker.getInstance(getApplicationContext(), this).stopLocationUpdates();
        }

        // Sent with the account's headers plus a Signature header computed over the session.
        Map<String, String> headers = ApiProvider.instance.buildHeaders(session.account.getUserId());
        String signature = CryptoHelper.signRequest(session);
        headers.put("Signature", signature);

        // send the reply for this session
        ApiProvider.instance.getService().approveReply(data, headers, session.sessionId)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(replyResponse -> {
                // The request runs on an IO thread and results come back on the main thread.
                // Success hides the dialog and closes the screen.
                hideLoading();
                finishWithResult(getApplicationContext(), session);
            }, throwable -> {
                // On error the user sees an alert, and the screen closes only when the alert's
                // button is pressed.
                hideLoading();
                runOnUiThread(() -> showAlert(R.string.app_name, getString(R.string.error_enrolment_server_error),
                    (dialog, which) -> finishWithResult(getApplicationContext(), session)));
            });
    }

    /**
     * Clearing loading allows a later reply and turns a still-pending delayed showLoading into a
     * no-op.
     */
    public void hideLoading() {

        loading = false;

        if (enrolmentDialog != null && enrolmentDialog.isShowing()) {
            enrolmentDialog.dismiss();
        }

        enrolmentDialog = null;
    }

    /**
     * Single exit for expiry, cancellation and finished replies. For combo sessions it also takes
     * the listener service out of the foreground and releases its wake lock if it is still held.
     */
    public final synchronized void finishWithResult(Context context, PendingSession session) {

        if (session.approveCombo) {
            FTFcmListenerService instance = FTFcmListenerService.instance;
            if (instance != null) {
                instance.stopForeground(true);
                if (instance.wakeLock.isHeld()) {
                    instance.wakeLock.release();
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the notification tagged with the user id and numbered 0.
        notificationManager.cancel(session.account.getUserId(), 0);

        Intent intent = new Intent();
        intent.putExtra("session", session);

        // The session extra carries the outcome back to the caller.
        setResult(RESULT_CANCELED, intent);

        // Stops tracking before finishing so that updates do not continue after the screen closes.
        if (geofencingActive) {
            LocationTracker.getInstance(getApplicationContext(), this).stopLocationUpdates();
        }

        finish();

        // Clears the session key set in onNewIntent.
        FirebaseCrashlytics.getInstance().setCustomKey("session_id", "");
    }
}
