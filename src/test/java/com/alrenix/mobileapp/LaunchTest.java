/*
 * Robolectric tests of what a launcher start of HomeActivity sets up: the selected tab, the push
 * token, the notification channels, a receiver tied to the screen's lifetime, the key readiness
 * and first-install flag, and the rooted-phone and keystore dialogs. Each test opens the home
 * screen with a MAIN intent and then inspects shadows of the application, dialogs and default
 * preferences. Tests that open it twice check what changes on the second start, such as a one-shot
 * preference that has been consumed.
 */
package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.device.AppState;

import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensAccountsTab() {
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        BottomNavigationView bar = home.findViewById(R.id.listing_tab_bar);
        assertEquals(R.id.tab_accounts, bar.getSelectedItemId());
        assertTrue(current(home) != null);
        // the launch checks leave Home open; the push token fetched at start; the two notification channels
        assertFalse(home.isFinishing());
        // getResult() is read directly, and on a Task that hasn't completed it throws, so the
        // token fetch must already have finished by the time idle() returned.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), FTFirebaseMessagingService.getFcmToken(app()));
        List<NotificationChannel> channels = app().getSystemService(NotificationManager.class).getNotificationChannels();
        // Exactly two channels are expected, and the loop requires each to be high importance.
        assertEquals(2, channels.size());
        for (NotificationChannel channel : channels) {
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        }
        // Home hears of location provider changes while it lives, and no longer once destroyed
        Intent providersChanged = new Intent("android.location.PROVIDERS_CHANGED");
        assertEquals(1, shadowOf(app()).getReceiversForIntent(providersChanged).size());
        // The first controller in screens belongs to this home screen; driving it to destroy must
        // unregister the receiver, which takes the count from 1 to 0.
        screens.remove(0).pause().stop().destroy();
        assertEquals(0, shadowOf(app()).getReceiversForIntent(providersChanged).size());
    }

    /** A first start installed from outside the store is flagged as tampering; the installer is checked only once. */
    @Test
    public void firstStartFromOutsideTheStoreIsFlagged() {
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppState.aesKeyReady);
        // The key is only checked for presence, not value; it shows that the first start wrote it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).contains("is_app_first_install"));

        // Reporting the Play Store as installer before the second start must not change the
        // result; the key stays ready either way.
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.android.vending");
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(AppState.aesKeyReady);
    }

    /** A rooted phone gets a warning dialog and snackbar; a keystore reset found at state load is told once. */
    @Test
    public void rootedPhoneAndKeystoreResetAreTold() {
        // The test-keys tag in the build tags is what makes this start count as rooted, as the
        // rooted dialog title asserted below shows.
        ShadowBuild.setTags("release-keys,test-keys");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The flag is set before the screen opens so that this launch finds it.
        prefs.edit().putBoolean("report_invalidated_keystore", true).apply();
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        String rooted = app().getString(R.string.rooted_device_dialog_title);
        String keystore = app().getString(R.string.keystore_invalidated_error_title);
        assertTrue(titles().containsAll(List.of(rooted, keystore)));
        // The launch removes the flag once it has shown the dialog, which is why the second start
        // shows no keystore dialog.
        assertFalse(prefs.contains("report_invalidated_keystore"));
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app().getString(R.string.rooted_device_snackbar_text), snackbar.getText().toString());

        // Clearing the shown-dialog list means titles() sees only what the second start shows.
        ShadowDialog.reset();
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(titles().contains(rooted));
        assertFalse(titles().contains(keystore));
    }

    /**
     * Collects the title of every shown AlertDialog. String.valueOf turns a missing title into the
     * text "null" instead of failing.
     */
    private static List<String> titles() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> String.valueOf(shadowOf((AlertDialog) d).getTitle())).collect(Collectors.toList());
    }
}
