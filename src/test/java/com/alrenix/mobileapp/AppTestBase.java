package com.alrenix.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.hardware.fingerprint.FingerprintManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import app.approve.queue.ApproveQueue;
import app.core.LocationTracker;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.device.AppState;
import app.lifecycle.ForegroundTracker;

import com.alrenix.mobileapp.net.fcm.FTFcmListenerService;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.stubkeystore.AndroidKeyStoreProvider;
import com.alrenix.stubserver.StandInServer;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a phone gives the app: a secure lock screen, fingerprint hardware, Play services, a battery, the Android Keystore;
 * and the server. Each test runs the app as a new process on a new phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;
    /** The screens the test opened, in order; closed when it ends. */
    protected final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startDevice() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Ends the app's process and the phone: the screens close, the statics Robolectric keeps from test to test go, and
     * the keystore with them (the next test's app is created before any @Before, so this runs after each test).
     */
    @After
    public void endProcess() throws Exception {
        idle(); // what the test's last step posted runs, as on a phone (ButterKnife takes clicks again only then)
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        if (AccountDatabase.instance != null) {
            AccountDatabase.instance.close();
        }
        AccountDatabase.instance = null;
        ApproveQueue.instance = null;
        ForegroundTracker.instance = null;
        LocationTracker.instance = null;
        LocationTracker.errorCode = 0;
        AppState.initialized = false;
        AppState.rsaKeyPair = null;
        AppState.deviceToken = AppState.rawDeviceToken = "";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Before any screen opens. */
    @Before
    public void givePhone() {
        Application app = app();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 12451000;
        shadowOf(app.getPackageManager()).installPackage(gms);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the condition while the phone's main thread runs and its clock goes on. */
    protected static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** Opens Home for the intent; at the app's first start, once the first Home made the key pair. */
    protected ActivityController<HomeActivity> launch(Intent intent) {
        if (AppState.rsaKeyPair == null) {
            start(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
            await(() -> AppState.rsaKeyPair != null);
            screens.remove(screens.size() - 1).close();
        }
        ActivityController<HomeActivity> home = start(HomeActivity.class, intent);
        idle();
        return home;
    }

    protected static Intent link(String rest) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("alrenix://" + rest));
    }

    /** Enrols a new user by the enroll link; its Home stays open, the success screen it started is skipped. */
    protected String enrol(String username) {
        return enrol(server, username);
    }

    protected String enrol(StandInServer on, String username) {
        String code = on.issueActivationCode(username);
        String userId = on.userIdFor(code);
        HomeActivity home = launch(link("enroll?activation_code=" + code)).get();
        await(() -> AccountDatabase.getInstance(app()).loadAccount(userId) != null && shadowOf(home).peekNextStartedActivity() != null);
        while (shadowOf(home).getNextStartedActivityForResult() != null | shadowOf(home).getNextStartedActivity() != null) {
            // started activities are recorded app-wide
        }
        return userId;
    }

    /** Waits until the server holds the device's current public key for the user. */
    protected static void awaitKeyOnServer(StandInServer on, String userId) {
        await(() -> {
            try {
                return CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()).equals(on.publicKeyOf(userId));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A push as the messaging service receives it. */
    protected static void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        data.forEach(intent::putExtra);
        Robolectric.buildService(FTFcmListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** The next activity started with this action or class, skipping the others (e.g. enrolment's success screen). */
    protected static Intent started(String what) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                found[0] = what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The fragment the screen shows. */
    protected static Fragment current(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The shown alerts with this message (other alerts, such as the rooted-device one, may show too). */
    protected static List<AlertDialog> alerts(String message) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                found.add((AlertDialog) d);
            }
        }
        return found;
    }

    /** The server's last request to this endpoint. */
    protected static StandInServer.Received last(String endpoint) {
        return last(server, endpoint);
    }

    protected static StandInServer.Received last(StandInServer on, String endpoint) {
        StandInServer.Received found = null;
        for (StandInServer.Received r : on.requests()) {
            found = r.path.endsWith("/" + endpoint) ? r : found;
        }
        return found;
    }

    protected static int count(String endpoint) {
        return (int) server.requests().stream().filter(r -> r.path.endsWith("/" + endpoint)).count();
    }
}
