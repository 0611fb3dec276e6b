/*
 * Runs the app's home screen, where a bottom navigation bar switches one fragment container
 * between the accounts listing and the "more" page. The activity also receives the results of the
 * enrolment, QR reader and approval screens. onCreate binds views, runs the signature, installer,
 * emulator, debuggable and root checks, and checks Play Services. It then starts key-pair setup
 * off the main thread, adds the first listing fragment, and registers a local action receiver, a
 * foreground listener and a location-provider receiver; onDestroy removes all three.
 * onActivityResult dispatches on request codes 1011, 1010, 9056 and 9055, and
 * onRequestPermissionsResult handles the camera and location requests. Check findings go into
 * static AppState flags and are reported to Crashlytics.
 */
package com.alrenix.mobileapp.ui.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.device.AppState;
import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;
import app.database.AccountDatabase;
import app.lifecycle.ForegroundTracker;
import app.ui.base.BaseActivity;
import app.home.actions.HomeActionReceiver;
import app.mobile.core.ui.home.LocationProvidersChangedReceiver;
import app.home.actions.RecaptchaConfigListener;
import app.core.DeviceKeys;
import app.core.EventLogger;
import app.core.GsonProvider;
import app.core.LocationTracker;
import app.core.PermissionUtils;
import app.core.Preferences;
import app.core.PublicKeyUploader;
import app.core.SnackbarQueue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.scottyab.rootbeer.RootBeer;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.net.api.LogoutJobManager;
import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;
import com.alrenix.mobileapp.ui.enrolment.EnrolmentActivity;
import com.alrenix.mobileapp.ui.listing.ListingFragment;
import com.alrenix.mobileapp.ui.modal.SuccessModalActivity;
import com.alrenix.mobileapp.ui.modal.SuccessModalRecoveryCodeActivity;
import com.alrenix.mobileapp.ui.more.MoreFragment;
import com.alrenix.mobileapp.ui.qrcapture.QRCodeReaderActivity;
import com.alrenix.mobileapp.ui.qrcapture.QrCodeReaderFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.alrenix.mobileapp.R;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The main app's activity, containing the bottom navigation bar.
 */
public class HomeActivity extends BaseActivity implements ForegroundTracker.StateListener,
                                                          BottomNavigationView.OnNavigationItemSelectedListener,
                                                          QrCodeReaderFragment.QRCodeResultListener,
                                                          ListingFragment.ListingListener {

    /**
     * Log tag under which the root-detection report is written.
     */
    public static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Stays null until ButterKnife.bind runs in onCreate, so nothing may touch it before that
     * call.
     */
    @BindView(R.id.listing_tab_bar)
    public BottomNavigationView bottomNavigationView;

    /**
     * Holds the code from QR reader result 1000 until onResume, which applies it through
     * onActivityResult's sibling onActivationCode and then clears it so it is applied once.
     */
    public String         pendingActivationCode;
    /**
     * One HomeActionReceiver instance is registered for four action strings, so the single
     * unregister call in onDestroy removes all four registrations.
     */
    public BroadcastReceiver deviceEventReceiver;
    /**
     * Receives the system location-providers-changed broadcast.
     */
    public LocationProvidersChangedReceiver locationProvidersChangedReceiver;
    /**
     * Written by detectRootedDevice in onCreate; while true, every onResume shows the
     * rooted-device snackbar again, without the dialog.
     */
    public boolean        rootDetected = false;
    public Dialog         updateDialog;

    /**
     * Returning true lets the bar select the item and false refuses it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reselecting the current tab returns before any fragment is rebuilt, so the open page
        // keeps its state.
        if (bottomNavigationView.getMenu().findItem(id).isChecked()) {
            //current tab selected again
            return true;
        }

        if (id == R.id.tab_accounts) {
            replaceFragment(R.id.fragment_container, ListingFragment.newInstance(null, false), false);
            // Converts the action bar height from pixels to dp because setContentTopMargin
            // multiplies by density again. For example, 168 px / 3.0 gives 56 dp, which the cast
            // keeps as 56, and 56 × 3.0 gives back 168 px.
            float tabHeightDp = getActionBarHeight() /
                                Resources.getSystem().getDisplayMetrics().density;
            setContentTopMargin(getApplicationContext(), (int) tabHeightDp);
            //update status bar color according to tab header color
            setStatusBarColor(R.color.header_small_background);

            return true;
        }
        // The more page sits flush at the top with a zero margin.
        if (id == R.id.tab_more) {
            replaceFragment(R.id.fragment_container, new MoreFragment(), false);
            setContentTopMargin(getApplicationContext(), 0);
            //update status bar color according to tab header color
            setStatusBarColor(R.color.more_large_header_background);
            return true;
        }
        // Any other item id is refused.
        return false;
    }

    @Override
    public void onActivationCode(String code) {
        // Builds a new listing with the code and a true flag. It then ticks the accounts tab so
        // the bar matches the fragment now shown.
        replaceFragment(R.id.fragment_container, ListingFragment.newInstance(code, true), false);
        bottomNavigationView.getMenu().findItem(R.id.tab_accounts).setChecked(true);
    }


    /**
     * Runs on each return to the foreground. Remote config is fetched with a one-hour minimum
     * interval, and the result goes to a RecaptchaConfigListener tied to this activity. Because
     * the listener is registered with the activity, the Tasks API drops it when the activity
     * stops.
     */
    @Override
    public void onEnterForeground() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Fetch the remote config and notify the listener when the task completes
        Task<Boolean> task = firebaseRemoteConfig.fetchAndActivate();
        RecaptchaConfigListener listener = new RecaptchaConfigListener(HomeActivity.this, firebaseRemoteConfig);
        task.addOnCompleteListener(this, listener);

        // Getting any enqueued sessions
        ApproveQueue.getInstance().tryShowNext(this);
    }

    /**
     * Nothing is done on becoming visible or on entering the background; these two bodies only
     * complete the listener interface.
     */
    @Override
    public void onBecameVisible() {

    }

    @Override
    public void onEnterBackground() {
    }

    /**
     * The request code chooses the screen that returned: 1011 is enrolment, 1010 is the QR reader
     * and 9056 is an approval session. Code 9055 finishes when a mobile auth link started it, and
     * every other code goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1011) {
            if (resultCode == Activity.RESULT_OK) {
                // The recovery_code extra picks one of three outcomes: "n/a" is success with no
                // code, "error" wipes local state, and any other value is shown as the recovery
                // code.
                String code = data.getStringExtra("recovery_code");

                if ("n/a".equals(code)) {
                    refreshListing(false);
                    Intent startModal = SuccessModalActivity.createIntent(this, null, false);
                    startActivity(startModal);
                } else if ("error".equals(code)) {
                    // Resets the device keys and creates a new RSA pair in AppState. Every row of
                    // the accounts table is deleted before the error alert appears.
                    DeviceKeys.resetKeys();
                    AppState.rsaKeyPair = DeviceKeys.getRsaKeyPair(this, true);

                    AccountDatabase.getInstance(this).getWritableDatabase().execSQL("DELETE FROM accounts");
                    showAlert(R.string.app_name, getString(R.string.error_enrolment_server_error),
                              BaseActivity::dismissDialog);

                } else {
                    refreshListing(false);
                    Intent startModal = SuccessModalRecoveryCodeActivity.createIntent(this, code);
                    startActivity(startModal);
                }
            } else if (resultCode == 1004) {
                // Result 1004 means enrolment wants the QR reader, which needs the camera
                // permission first.
                String cameraPermissionMessage = getString(R.string.camera_perm_explain);
                boolean requestPermissionGiven = false;
                // Check for permissions, old-fashion way
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                                     != PackageManager.PERMISSION_GRANTED)) {
                    // Marshmallow+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later an explanation dialog comes first, and its OK button
                        // requests the permission with code 2. Older versions request code 2
                        // directly, and onRequestPermissionsResult opens the reader once it is
                        // granted.
                        new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
                                .setCancelable(false)
                                .setTitle(R.string.alert_title_permission_request)
                                .setMessage(cameraPermissionMessage)
                                .setPositiveButton(R.string.ok, (dialog, id) -> PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, 2, dialog, id))
                                .create()
                                .show();
                    }
                    // Pre-Marshmallow
                    else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                                                   2);
                    }
                } else {
                    requestPermissionGiven = true;
                }
                // The reader opens here only if the camera permission is already held; otherwise
                // the permission callback opens it.
                if (requestPermissionGiven) {
                    Intent startModal = QRCodeReaderActivity.createIntent(this);
                    startActivityForResult(startModal, 1010);
                }
            } else if (resultCode == 1005) {
                // Results 1005 and 1006 both report a failed enrolment, each with its own message.
                showAlert(R.string.alert_title_enrolment_failed,
                          getString(R.string.alert_msg_user_enrolment_restart),
                          BaseActivity::dismissDialog);
            } else if (resultCode == 1006) {
                showAlert(R.string.alert_title_enrolment_failed,
                          getString(R.string.error_enrolment_server_error),
                          BaseActivity::dismissDialog);
            }
        } else if (requestCode == 1010) {
            // Result 1000 defers the activation code to onResume, while 1001 passes the success
            // flag and account straight to onResult.
            if (resultCode == 1000) {
                pendingActivationCode = data.getStringExtra("activation_code");
            } else if (resultCode == 1001) {
                onResult(data.getBooleanExtra("success", false), data.getParcelableExtra("account"));
            }
        } else if (requestCode == 9056) {
            // The active session is read before the queue clears it, so the checks below still see
            // what just ended.
            PendingSession session = ApproveQueue.getInstance().getActiveSession();
            ApproveQueue.getInstance().clearActive();

            // Notify the authenticator UI that it was interrupted
            if (session != null && session.approveCombo) {
                // Only approveCombo sessions tell the authenticator UI that they were interrupted.
                LocalBroadcastManager.getInstance(this.getApplicationContext())
                                                 .sendBroadcast(new Intent("LOCAL_EVENT_AUTHENTICATOR_INTERRUPT"));
            }

            // With fromUri set the activity finishes and no further queued sessions are started.
            if (session != null && session.fromUri) {
                finish();
                return;
            }
            // Getting any enqueued sessions
            ApproveQueue.getInstance().tryShowNext(this);
        } else if (requestCode == 9055) {
            // Result 9055 finishes the activity only when it was launched from a mobile auth link;
            // otherwise nothing happens.
            boolean isFromMobileAuth = data.getBooleanExtra("from_mobile_auth_uri", false);

            if (isFromMobileAuth) {
                finish();
            }
        } else {
            // Other codes, including the Play Services dialog's 9000, go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Binding must come before the listener is set on bottomNavigationView, which is null
        // until then.
        ButterKnife.bind(this);

        // Custom Toolbar
        setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // A failure in either check is printed and startup goes on. If verifyAppIntegrity throws,
        // detectRootedDevice is skipped for this launch.
        try {
            verifyAppIntegrity();
            detectRootedDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = Preferences.getDefaultPreferences(this);
        // The flag is removed right after the alert is shown, so the invalidated-keystore message
        // appears once.
        if (Preferences.getBoolean(preferences, "report_invalidated_keystore")) {
            new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
                    .setTitle(R.string.keystore_invalidated_error_title)
                    .setMessage(R.string.keystore_invalidated_error_message)
                    .setPositiveButton(R.string.dismiss, null)
                    .show();
            Preferences.remove(preferences, "report_invalidated_keystore");
        }

        // If this finishes the activity, the rest of onCreate still runs.
        checkPlayServices();

        // Creating the KeyPairInitTask which will initialize or read the device's asymmetric key pair
        new KeyPairInitTask().execute();

        // Pending logout jobs are scheduled on every creation.
        LogoutJobManager.scheduleAllPendingLogouts(this);

        Intent intent = getIntent();
        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, so adding again would stack a duplicate. The launch intent's data string is
        // passed as the listing's code.
        if (savedInstanceState == null) {
            // Add the initial ListingFragment to the fragments' stack.
            addFragment(R.id.fragment_container,
                                ListingFragment.newInstance(intent.getDataString(), false));
        }

        // Registering BroadcastReceiver to handle actions
        deviceEventReceiver = new HomeActionReceiver(this);
        // Four filters registered on the same receiver instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceEventReceiver,
                                                                new IntentFilter("com.swisscom.mobileid.action.ACCOUNT_UNENROLL_MESSAGE"));

        LocalBroadcastManager.getInstance(this).registerReceiver(deviceEventReceiver,
                                                                new IntentFilter("com.swisscom.mobileid.action.APP_OUTDATED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(deviceEventReceiver,
                                                                new IntentFilter("com.swisscom.mobileid.action.APPROVE_MESSAGE"));

        LocalBroadcastManager.getInstance(this).registerReceiver(deviceEventReceiver,
                                                                new IntentFilter("com.swisscom.mobileid.action.INFO_MESSAGE"));

        // Registering Foreground state listener
        ForegroundTracker.getInstance()
                         .addListener(this);

        // Show the message carried by the launch intent, if any
        showMessageFromExtras(getIntent().getExtras());

        // Registering BroadcastReceiver to handle location provider changes
        IntentFilter filter = new IntentFilter();
        // Raw action string for the system broadcast sent when location providers change.
        filter.addAction("android.location.PROVIDERS_CHANGED");
        locationProvidersChangedReceiver = new LocationProvidersChangedReceiver(this);
        // Registered on the application context, and unregistered in onDestroy.
        getApplicationContext().registerReceiver(locationProvidersChangedReceiver, filter);

    }



    /**
     * The dialog and which parameters are ignored; they give the method the shape of a dialog
     * click listener so it can serve as a method reference.
     */
    public void openUrl(String url, DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        i.setData(uri);
        startActivity(i);
    }


    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate, using the same context each one was
        // registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceEventReceiver);
        getApplicationContext().unregisterReceiver(locationProvidersChangedReceiver);
        ForegroundTracker.getInstance()
                         .removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the message body of the new intent is handled; its data string is not fed to the
        // listing, and getIntent still returns the original intent.
        showMessageFromExtras(intent.getExtras());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the camera request from the 1004 branch; a grant opens the QR reader with
        // request code 1010.
        if (requestCode == 2) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent startModal = QRCodeReaderActivity.createIntent(this);
                startActivityForResult(startModal, 1010);
            }
        } else if (requestCode == 4
                   || requestCode == 5 ||
                   PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Whether the user just granted it or held it already, handleLocationSettings runs.
            if ((grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                || PermissionUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                //permission granted
                handleLocationSettings(this);
            } else {
                // getInstance is called before the static priority and errorCode fields are read
                // or written. With priority 1 the error code becomes 103.
                LocationTracker.getInstance(getApplicationContext(), this);
                if (LocationTracker.priority == 1) {
                    LocationTracker.getInstance(getApplicationContext(), this);
                    LocationTracker.errorCode = 103;
                }
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof MoreFragment) {
                    MoreFragment myFragment = (MoreFragment) currentFragment;
                    if (myFragment != null) {
                        // Updates the more page's permission state. States 1 and 2 become 3 when
                        // location services are on and 5 when they are off, and only state 2 shows
                        // an alert first. For example, state 2 with services off shows the
                        // services-and-permission alert and ends at 5.
                        if (myFragment.permissionState == 1
                            || myFragment.permissionState == 2) {
                            if (isLocationEnabled(getApplicationContext())) {
                                if (myFragment.permissionState == 2) {
                                    myFragment.showGeofencingAlert(R.string.geofencing_enable_alert_message_location_permission);
                                }
                                myFragment.permissionState = 3;
                            } else {
                                if (myFragment.permissionState == 2) {
                                    myFragment.showGeofencingAlert(R.string.geofencing_enable_alert_message_location_services_and_permission);
                                }
                                myFragment.permissionState = 5;
                            }
                            myFragment.refreshAdapter();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The warning is re-shown on each resume without the dialog, which onCreate already
        // showed.
        if (rootDetected) {
            showRootedDeviceWarning(false);
        }

        checkPlayServices();
        // The messaging token is sent to the server on a background thread at every resume.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FTFirebaseMessagingService.sendTokenToServer(getApplicationContext());
                return null;
            }
        }.execute();

        // Applies the code that the 1000 result stored. Clearing it prevents a second apply on the
        // next resume.
        if (!TextUtils.isEmpty(pendingActivationCode)) {
            onActivationCode(pendingActivationCode);
            pendingActivationCode = null;
        }
        refreshMoreFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs four checks. Each sets an AppState flag to true when it finds something: keystoreReady
     * for the signature, aesKeyReady for the installer, rsaKeyReady for an emulator and
     * sessionValid for a debuggable build.
     */
    public final void verifyAppIntegrity() {
        final Context context = getApplicationContext();
        // If the installed app signature in different then the application is repackaged/tampered
        try {
            PackageInfo packageInfo;
            Signature[] signatures = null;
            // API 28 and later read the signing certificates; older versions read the legacy
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = context.getPackageManager()
                                     .getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                packageInfo = context.getPackageManager()
                                     .getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            // Only an app with exactly one signer is hashed; a null signer set or a count other
            // than one sets the flag to true.
            if (signatures != null && signatures.length == 1) {
                if( signatures.length > 0) {
                    Signature signature = signatures[0];
                    signature.toByteArray();
                    // Java's "SHA" is SHA-1. Base64.DEFAULT ends the text with a newline, which
                    // the trim removes before it is compared with the stored value.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    final String currentSignatureHash = Base64.encodeToString(md.digest(),
                                                                              Base64.DEFAULT);
                    // The flag is true when the hash is empty or differs from the stored value. If
                    // an exception is swallowed below, the flag keeps whatever value it had
                    // before.
                    if (TextUtils.isEmpty(currentSignatureHash))
                        AppState.keystoreReady = true;
                    else
                        AppState.keystoreReady = !"WJz3OM7tvY2VNP6UOiRy/SDkx3I=".equals(currentSignatureHash.trim());
                } else {
                    AppState.keystoreReady = true;
                }
            } else {
                AppState.keystoreReady = true;
            }
        } catch (Exception e) {
        }
        // If the app is not installed from legit market then we need to mark it
        // Check if we have already done this check
        if (!Preferences.contains(context, "is_app_first_install")
            && TextUtils.isEmpty(AppState.deviceUdid)) {
            // we need to check for the first time
            try {
                // Runs once per install, and only while deviceUdid is empty; the marker preference
                // is written whatever the installer is. A null or empty installer, or one without
                // the expected store prefix, sets the flag to true.
                AppState.pendingMessage =
                        context.getPackageManager()
                               .getInstallerPackageName(context.getPackageName());
                Preferences.putString(context,
                                                  "is_app_first_install",
                                                  "is_app_first_install");
                if (TextUtils.isEmpty(AppState.pendingMessage))
                    AppState.aesKeyReady = true;
                else
                    AppState.aesKeyReady = !AppState.pendingMessage.trim()
                                                            .startsWith("com.android.vending");
            } catch (Exception e) {
            }
        }
        // Check for emulators
        try {
            // True if any build property matches an emulator pattern; for example, a PRODUCT
            // containing "sdk" is enough.
            AppState.rsaKeyReady =
                    ((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                     Build.FINGERPRINT.startsWith(
                             "generic") || Build.FINGERPRINT.startsWith("unknown")
                     || Build.HARDWARE.contains("goldfish") ||
                     Build.HARDWARE.contains("ranchu") ||
                     Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                     || Build.MODEL.contains("Android SDK built for x86")
                     || Build.MANUFACTURER.contains("Genymotion") ||
                     Build.PRODUCT.contains("sdk_google") ||
                     Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("sdk")
                     || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("vbox86p")
                     || Build.PRODUCT.contains("emulator") ||
                     Build.PRODUCT.contains("simulator"));
        } catch (Exception e) {
        }

        // Set from the debuggable bit in the application flags.
        AppState.sessionValid =
                0 != (getApplicationContext().getApplicationInfo().flags &
                        ApplicationInfo.FLAG_DEBUGGABLE);
        // If any flag is true, the findings are written as Crashlytics keys and one non-fatal
        // exception is recorded; nothing is blocked. There is no guard, so each onCreate with a
        // finding records again.
        final boolean toReport = AppState.keystoreReady || AppState.aesKeyReady
                                 || AppState.rsaKeyReady || AppState.sessionValid;
        if (toReport) {
            FirebaseCrashlytics.getInstance().setCustomKey("device_udid", AppState.deviceUdid);
            FirebaseCrashlytics.getInstance().setCustomKey("is_app_signature_incorrect",
                                            Boolean.toString(AppState.keystoreReady));
            FirebaseCrashlytics.getInstance().setCustomKey("is_app_installer_incorrect",
                                            Boolean.toString(AppState.aesKeyReady));
            FirebaseCrashlytics.getInstance().setCustomKey("installer", AppState.pendingMessage);
            FirebaseCrashlytics.getInstance().setCustomKey("is_emulator_used",
                                            Boolean.toString(AppState.rsaKeyReady));
            FirebaseCrashlytics.getInstance().setCustomKey("is_app_debuggable",
                                            Boolean.toString(AppState.sessionValid));
            final boolean fAppSignature = AppState.keystoreReady;
            final boolean fAppInst = AppState.aesKeyReady;
            final boolean fAppEmulator = AppState.rsaKeyReady;
            final boolean fAppDebuggable = AppState.sessionValid;
            FirebaseCrashlytics.getInstance().recordException(new Exception("App Tampering Detected"));
        }
    }


    /**
     * A non-zero result either shows a dialog with request code 9000 or finishes the activity,
     * depending on isUserResolvableError. Both paths return false. Only 0 returns true.
     */
    public final boolean checkPlayServices() {

        final GoogleApiAvailability googleApiAvailability =
                GoogleApiAvailability.getInstance();
        final int resultCode =
                googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // The dialog uses request code 9000, whose result falls through to super in
                // onActivityResult.
                googleApiAvailability.getErrorDialog(this, resultCode,
                                        9000)
                                     .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Non-static inner task, so it reaches the activity's application context. A pair is created
     * only when none is loaded, and the public keys are uploaded only after creation succeeds. A
     * null pair yields false.
     */
    public class KeyPairInitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            if (AppState.rsaKeyPair == null) {
                AppState.rsaKeyPair = DeviceKeys.getRsaKeyPair(getApplicationContext(), true);
                if (AppState.rsaKeyPair != null) {
                    PublicKeyUploader.uploadPublicKeys(getApplicationContext());
                } else {
                    return false;
                }

            }
            return true;
        }
    }


    @Override
    public void onAddAccountClick() {
        Intent intent = EnrolmentActivity.createIntent(HomeActivity.this);
        // Request code 1011 sends the enrolment result to the first branch of onActivityResult.
        startActivityForResult(intent, 1011);
    }

    /**
     * A device that is not rooted returns at once. A rooted one gets the dialog and snackbar, and
     * then at most one report per install, guarded by a preference.
     */
    public final void detectRootedDevice() {
        final RootBeer rootDetector = new RootBeer(this);
        rootDetected = rootDetector.isRooted();

        if (!rootDetected) {
            rootDetected = false;
            return;
        }

        if (rootDetected) {
            rootDetected = true;
            showRootedDeviceWarning(true);
        }

        // Without a device id the report waits for a later launch, because the preference stays
        // unset.
        if (TextUtils.isEmpty(AppState.deviceUdid)) {
            return;
        }

        final Context context = getApplicationContext();
        if (!Preferences.getBoolean(Preferences.getDefaultPreferences(context),
                                            "rooted_device_reported")) {
            // In the background, individual RootBeer checks are gathered into a map and serialized
            // as {"RootBeer": {...}}. The JSON is logged at INFO and a non-fatal is recorded
            // before the reported flag is saved.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    final Map<String, Boolean> rootBeerMap = new HashMap<String, Boolean>();
                    rootBeerMap.put("RootDetected", rootDetected);
                    rootBeerMap.put("RootManagementApps",
                                    rootDetector.detectRootManagementApps());
                    rootBeerMap.put("PotentiallyDangerousApps",
                                    rootDetector.detectPotentiallyDangerousApps());
                    rootBeerMap.put("DangerousProps", rootDetector.checkForDangerousProps());
                    rootBeerMap.put("RWPaths", rootDetector.checkForRWPaths());
                    String tags = Build.TAGS;
                    // Test keys are read from Build.TAGS, not from RootBeer; null tags count as
                    // false.
                    rootBeerMap.put("TestKeys", tags != null && tags.contains("test-keys"));
                    rootBeerMap.put("SUBinary", rootDetector.checkForSuBinary());
                    rootBeerMap.put("SUExists", rootDetector.checkSuExists());
                    rootBeerMap.put("RootNative", rootDetector.checkForRootNative());
                    rootBeerMap.put("MagiskBinary", rootDetector.checkForMagiskBinary());
                    final Map<String, Object> extra = new HashMap<String, Object>();
                    extra.put("RootBeer", rootBeerMap);
                    final String json = GsonProvider.GSON.toJson(extra);
                    EventLogger.logEvent(Log.INFO, TAG, json);
                    FirebaseCrashlytics.getInstance()
                            .recordException(new IllegalStateException("Rooted Device Detected"));
                    Preferences.putBoolean(context,
                                                      "rooted_device_reported",
                                                      true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Acts only when the more page is current and its adapter is not empty: it refreshes
     * permission state, rebuilds the list and notifies the adapter.
     */
    public final void refreshMoreFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof MoreFragment) {
            MoreFragment myFragment = (MoreFragment) currentFragment;
            if (myFragment != null) {
                if (!myFragment.adapter.isEmpty()) {
                    myFragment.updatePermissionState(null, true);
                    myFragment.refreshAdapter();
                    myFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * showEmail only decides whether the dialog appears. The indefinite snackbar is always queued
     * on the fragment container, with true from detection and false from onResume.
     */
    public final void showRootedDeviceWarning(boolean showEmail) {
        if (showEmail) {
            new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
                    .setTitle(R.string.rooted_device_dialog_title)
                    .setMessage(R.string.rooted_device_dialog_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        View view = findViewById(R.id.fragment_container);
        Resources resources = view.getContext().getResources();
        String contentMessage = resources.getString(R.string.rooted_device_snackbar_text);
        int textColor = resources.getColor(R.color.ftPurple);
        SnackbarQueue.show(view, contentMessage, Snackbar.LENGTH_INDEFINITE, null, textColor);
    }

    /**
     * Despite its name, px is taken as a dp value: it is multiplied by density and rounded, so 56
     * × 2.75 gives 154 px. The container's parent must be a FrameLayout, or the cast throws.
     */
    public void setContentTopMargin(Context context, float px) {
        CoordinatorLayout fragmentLayout = findViewById(R.id.fragment_container);
        FrameLayout.LayoutParams fragmentSize = (FrameLayout.LayoutParams) fragmentLayout.getLayoutParams();
        fragmentSize.setMargins(fragmentSize.leftMargin,
                                Math.round(px * context.getResources().getDisplayMetrics().density),
                                fragmentSize.rightMargin, fragmentSize.bottomMargin);
        fragmentLayout.setLayoutParams(fragmentSize);
    }

    /**
     * On success, setSelectedItemId goes through onNavigationItemSelected. If the accounts tab is
     * already checked, that method returns early and the listing is not rebuilt.
     */
    @Override
    public void onResult(boolean success, Account account) {
        // A null account returns before any tab change, whatever success is.
        if(account == null){
            return;
        }
        if (success) {
            bottomNavigationView.setSelectedItemId(R.id.tab_accounts);
        }
    }

    /**
     * Does nothing unless the listing is current. A true statusOnly refreshes the statuses only;
     * false reloads the whole account list.
     */
    public final void refreshListing(boolean statusOnly) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof ListingFragment) {
            ListingFragment myFragment = (ListingFragment) currentFragment;
            if (myFragment != null) {
                if (statusOnly) {
                    myFragment.refreshAccountsStatus();
                } else {
                    myFragment.refreshAccountList();
                }
            }
        }
    }


    /**
     * Called for the launch intent and for each new intent. A null bundle, or a missing or empty
     * "body" string, shows nothing.
     */
    public final void showMessageFromExtras(Bundle extras) {
        if (extras != null) {
            String body = extras.getString("body");
            if (!TextUtils.isEmpty(body)) {
                showAlert(R.string.app_name,
                          body,
                          (dialog, which) -> dialog.dismiss());
            }
        }
    }
}
