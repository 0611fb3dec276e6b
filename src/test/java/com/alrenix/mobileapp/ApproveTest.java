/*
 * Tests the approval flow from the push to the server's verdict. Each test enrols a user and has
 * the server open a session, which returns the push data. The push goes to the messaging service,
 * and the test waits until Home starts the approval screen for a result. It then opens that screen
 * from a marshalled copy of the intent, approves or declines it, and hands the result back to
 * Home. Last, it reads the reply, requests and alarms the server and phone recorded. The server is
 * shared by every test in the class, and the helpers treat the first screen opened as Home.
 */
package com.alrenix.mobileapp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.Preferences;

import com.alrenix.mobileapp.model.Dtbd;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.stubserver.StandInServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.security.Key;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Approvals from an "approve" push. */
public class ApproveTest extends AppTestBase {

    /**
     * Some tests raise the minimum app version or shorten the session, and the static server would
     * carry those settings into later tests without this reset.
     */
    @After
    public void resetServer() {
        server.setMinAppVersion("1.0.0");
        server.setSessionSeconds(60);
    }

    @Test
    public void approvePushIsApprovedWithFingerprint() throws Exception {
        // Advancing the clock before enrolment makes the reported uptime start at two days or
        // more. Below, the part of "systems_uptime" before the first ':' must be at least 48.
        ShadowSystemClock.advanceBy(Duration.ofDays(2)); // the phone has been up for two days
        String userId = enrol("approver alice");
        Map<String, String> push = server.openSession(userId);
        push(push);

        ApproveActivity approve = openApproval();
        // The notification is looked up by the user id as its tag and id 0.
        Notification notification = notifications().getNotification(userId, 0);
        assertEquals(app().getString(R.string.message_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Dtbd.class, approve.session.dtbd.getClass());
        assertEquals("Login of approver alice", approve.approveDtbd.getText().toString());
        assertEquals("approver alice", approve.username.getText().toString());
        int progress = approve.progressBar.getProgress();
        // A countdown that has only just started shows between 81 and 100.
        assertTrue("countdown " + progress, progress > 80 && progress <= 100);

        approveWithFingerprint(approve);
        closeApproval(approve);

        // replyTo returns the first reply the server holds for the push's session id, or null
        // until the app has replied.
        Map<String, Object> reply = replyTo(push);
        assertEquals("approve", reply.get("reply"));
        assertEquals(Boolean.TRUE, reply.get("signature_verified"));
        assertFalse(((String) reply.get("signature_header")).isEmpty());
        assertEquals(0, notifications().size());
        String uptime = (String) ((Map<String, Object>) reply.get("device_status")).get("systems_uptime");
        assertTrue(uptime, Integer.parseInt(uptime.split(":")[0]) >= 48);

        // the next approval keeps the fingerprint key, which a newly enrolled fingerprint would invalidate
        Key key = fingerprintKey();
        // A second session on the same account runs the whole path again. It checks that approving
        // does not recreate the "default_key" entry.
        Map<String, String> next = server.openSession(userId);
        push(next);
        approve = openApproval();
        approveWithFingerprint(approve);
        closeApproval(approve);
        assertEquals("approve", replyTo(next).get("reply"));
        assertSame(key, fingerprintKey());
    }

    /** An unenrol push makes a new key pair; the account that stays gets its public key, which verifies its approvals. */
    @Test
    public void approvalAfterAnotherAccountWasUnenrolledIsVerified() {
        // The account to remove is enrolled inside the push call, so two accounts exist when the
        // unenrol push arrives.
        String stays = enrol("approver frank");
        push(server.unenroll(enrol("approver grace")));
        // Opening the session before the remaining account's new public key reaches the server
        // would have the signature checked against the old key.
        awaitKeyOnServer(server, stays);
        Map<String, String> push = server.openSession(stays);
        push(push);
        ApproveActivity approve = openApproval();
        approveWithFingerprint(approve);
        closeApproval(approve);
        assertEquals(Boolean.TRUE, replyTo(push).get("signature_verified"));
    }

    @Test
    public void withoutFingerprintsTheDeviceLockConfirmsTheApproval() {
        // A secure device lock is what the approval can fall back to once fingerprints are gone.
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        String userId = enrol("approver bob");
        Map<String, String> push = server.openSession(userId);
        push(push);
        ApproveActivity approve = openApproval();

        // the fingerprints are gone by the time the fingerprint dialog opens
        approve.approveButton.performClick();
        // Fingerprints are removed after the click but before the looper runs, so the step the
        // click posted finds none and asks for the device credential instead.
        fingerprints().setHasEnrolledFingerprints(false);
        idle();
        ShadowActivity.IntentForResult confirm = shadowOf(approve).getNextStartedActivityForResult();
        assertEquals(9100, confirm.requestCode);
        // A cancelled confirmation must leave the screen open and send no reply, so the user can
        // try again.
        shadowOf(approve).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(approve.isFinishing());
        assertNull(replyTo(push));

        // The second attempt goes through confirmCredential, which also asserts the
        // confirm-device-credential action.
        shadowOf(approve).receiveResult(confirmCredential(approve), Activity.RESULT_OK, null);
        closeApproval(approve);
        assertEquals("approve", replyTo(push).get("reply"));
        assertEquals(Boolean.TRUE, replyTo(push).get("signature_verified"));
    }

    @Test
    public void pushesForNewerOrUnreadableVersionsAreReportedIncompatibleAndADeclineIsUnsigned() {
        String userId = enrol("approver carol");
        // Both minimum versions must make the app report the session as incompatible instead of
        // showing it.
        for (String version : new String[] {"1.3.2", "1.3"}) {
            server.setMinAppVersion(version);
            Map<String, String> push = server.openSession(userId);
            push(push);
            // incompatibleReported needs a request ending in /incompatible with this session id
            // that the server answered with 200.
            await(() -> incompatibleReported(push.get("session_id")));
        }
        assertEquals(0, notifications().size());
        // Nothing was started for a result, so no approval screen opened for these pushes.
        assertNull(shadowOf(home()).peekNextStartedActivityForResult());

        // With this minimum version, the session shows normally.
        server.setMinAppVersion("1.3.1");
        Map<String, String> push = server.openSession(userId);
        push(push);
        ApproveActivity approve = openApproval();
        approve.findViewById(R.id.approve_decline_button).performClick();
        closeApproval(approve);
        assertEquals("reject", replyTo(push).get("reply"));
        // A decline is sent without any "signature" key.
        assertFalse(replyTo(push).containsKey("signature"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void approvalScreenClosesWhenTheRequestExpires() {
        String userId = enrol("approver dave");
        // A 7-second session expires while the waits in openApproval and closeApproval advance the
        // clock, so the screen finishes without a tap.
        server.setSessionSeconds(7);
        Map<String, String> push = server.openSession(userId);
        push(push);
        ApproveActivity approve = openApproval();
        closeApproval(approve);
        assertNull(replyTo(push));
        assertEquals(0, notifications().size());
    }

    @Test
    public void approvalNotificationIsCancelledAtExpiry() {
        String userId = enrol("approver erin");
        // With Home stopped, the push shows as a notification and not as a screen.
        screens.get(0).pause().stop(); // the app is in the background
        server.setSessionSeconds(7);
        Map<String, String> push = server.openSession(userId);
        // The push's "timeout" field is what the cancel alarm is computed from.
        long timeout = Long.parseLong(push.get("timeout"));
        push(push);
        await(() -> notifications().size() == 1);

        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlrenixReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm is set in RTC milliseconds, 4 seconds before the timeout; a timeout of 1000
        // gives 996000.
        assertEquals((timeout - 4) * 1000, alarm.getTriggerAtMs());
        // RTC compares with the wall clock, so this waits in real time before the alarm is fired
        // explicitly.
        await(() -> System.currentTimeMillis() >= alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        idle();
        assertEquals(0, notifications().size());

        // back in the app, the expired request does not show
        screens.get(0).start().resume();
        idle();
        // On return to the foreground no approval screen is started for the expired session, and
        // no reply was sent.
        assertNull(shadowOf(home()).peekNextStartedActivityForResult());
        assertNull(replyTo(push));
    }

    @Test
    public void withoutSecureLockScreenAnAlertLeadsToSettingsAndNoApprovalShows() {
        String userId = enrol("approver frank");
        KeyguardManager keyguard = app().getSystemService(KeyguardManager.class);
        // The lock screen becomes insecure after enrolment, which needed it, and before the push
        // arrives.
        shadowOf(keyguard).setIsKeyguardSecure(false);
        Map<String, String> push = server.openSession(userId);
        push(push);
        await(() -> notifications().size() == 1);
        // Lets the security alert that the push raised show.
        idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_title_device_security), shadowOf(alert).getTitle().toString());
        assertNull(shadowOf(home()).peekNextStartedActivityForResult());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's positive button starts the security settings screen from Home.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(home()).getNextStartedActivityForResult().intent.getAction());

        // the user sets a lock screen and comes back: the queued approval shows
        shadowOf(keyguard).setIsKeyguardSecure(true);
        // A full background and foreground cycle is what makes Home show the queued approval
        // again.
        screens.get(0).pause().stop().start().resume();
        ApproveActivity approve = openApproval();
        approve.findViewById(R.id.approve_decline_button).performClick();
        closeApproval(approve);
        assertEquals("reject", replyTo(push).get("reply"));
    }

    @Test
    public void geofencingSwitchShowsThePermissionAndLocationState() {
        LocationManager location = app().getSystemService(LocationManager.class);
        // Location services are off from the start, so the permission and the location services
        // can each be missing.
        shadowOf(location).setLocationEnabled(false);
        launch(new Intent(Intent.ACTION_MAIN));
        ((BottomNavigationView) home().findViewById(R.id.listing_tab_bar)).setSelectedItemId(R.id.tab_more);
        idle();

        // The row is rebuilt on each geofencingRow call, so this clicks the switch of a fresh view
        // bound to the current state.
        geofencingRow().findViewById(R.id.preference_switch).performClick();
        assertTrue(Preferences.getBoolean(app(), "PROPERTY_GEOFENCING_ENABLED"));
        ShadowActivity.PermissionsRequest asked = shadowOf(home()).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // request code 4.
        home().onRequestPermissionsResult(4, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.geofencing_enable_alert_message_location_services_and_permission),
                shadowOf(alert).getMessage().toString());
        // With both missing, the row and the alert show the combined message.
        assertEquals(app().getString(R.string.geofencing_option_error_location_services_and_permission), geofencingError());

        // Each pause and resume recomputes the error. Permission alone leaves the location
        // services error, both present clear it, and a denied permission leaves the permission
        // error.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        screens.get(0).pause().resume();
        assertEquals(app().getString(R.string.geofencing_option_error_location_services), geofencingError());
        shadowOf(location).setLocationEnabled(true);
        screens.get(0).pause().resume();
        assertNull(geofencingError());
        shadowOf(app()).denyPermissions(ACCESS_FINE_LOCATION);
        screens.get(0).pause().resume();
        assertEquals(app().getString(R.string.geofencing_option_error_location_permission), geofencingError());

        // Switching geofencing off hides the error whatever the permission and location states
        // are.
        geofencingRow().findViewById(R.id.preference_switch).performClick();
        assertFalse(Preferences.getBoolean(app(), "PROPERTY_GEOFENCING_ENABLED"));
        assertNull(geofencingError());

        // scrolled, the list hands a row's view on to the rows of its view type
        ListView list = home().findViewById(R.id.more_list_view);
        // Each row's view is passed as convertView to every row of the same view type, n squared
        // calls, so no row may keep another row's switch or error state.
        ListAdapter rows = list.getAdapter();
        for (int from = 0; from < rows.getCount(); from++) {
            for (int to = 0; to < rows.getCount(); to++) {
                if (rows.getItemViewType(from) == rows.getItemViewType(to)) {
                    rows.getView(to, rows.getView(from, null, list), list);
                }
            }
        }

        // no location settings screen on this phone: the first alert's OK only closes it
        shadowOf(app()).checkActivities(true);
        // This is the alert from the denial. With activity checks on, starting an unresolvable
        // activity would throw, so OK must only dismiss it.
        Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.geofencing_enable_alert_positive_button_title_ok), ok.getText().toString());
        ok.performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void approvalAskedForLocationCarriesTheLocationErrorCode() {
        String userId = enrol("approver gina");
        // Geofencing is on and location services are enabled, so the permission decides the first
        // code.
        Preferences.putBoolean(app(), "PROPERTY_GEOFENCING_ENABLED", true);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);

        ApproveActivity approve = openLocationApproval(userId);
        // The approval screen itself asks for the location permission with request code 4.
        ShadowActivity.PermissionsRequest asked = shadowOf(approve).getLastRequestedPermission();
        assertEquals(4, asked.requestCode);
        approve.onRequestPermissionsResult(4, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(103.0, approveAndReadLocationCode(approve), 0); // permission denied

        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Play services' location settings check cannot pass on this host
        assertEquals(105.0, approveAndReadLocationCode(openLocationApproval(userId)), 0);

        Preferences.putBoolean(app(), "PROPERTY_GEOFENCING_ENABLED", false);
        assertEquals(100.0, approveAndReadLocationCode(openLocationApproval(userId)), 0); // not the previous session's code
    }

    // ---- the app's own paths, driven as the phone would -----------------------------------------

    private HomeActivity home() {
        return (HomeActivity) screens.get(0).get(); // the first Home the test opened
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    private static Key fingerprintKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The base class empties the keystore after each test, so the key exists only once an
        // approval has made it.
        return keyStore.getKey("default_key", null);
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(app().getSystemService(FingerprintManager.class));
    }

    /** Opens the approval screen Home started, with its intent marshalled as it is between processes. */
    private ApproveActivity openApproval() {
        // Each pass waits for an entry and consumes it, and stops only at request code 9056, the
        // approval screen.
        ShadowActivity.IntentForResult started;
        do { // skips what the screens before asked for, e.g. a permission
            await(() -> shadowOf(home()).peekNextStartedActivityForResult() != null);
            started = shadowOf(home()).getNextStartedActivityForResult();
        } while (started.requestCode != 9056);
        // Writing the intent to a Parcel and reading it back sends the extras through the same
        // marshalling as between processes.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Parcelable extras of the app's classes can be unmarshalled only with the app's class
        // loader.
        delivered.setExtrasClassLoader(ApproveActivity.class.getClassLoader());
        return open(ApproveActivity.class, delivered);
    }

    private ApproveActivity openLocationApproval(String userId) {
        // The session is opened with location requested, so the reply carries a "user_location"
        // block.
        push(server.openSession(userId, "Login", null, true));
        return openApproval();
    }

    private void approveWithFingerprint(ApproveActivity approve) {
        // Running the looper after the click lets the screen start fingerprint authentication
        // before the shadow reports success.
        approve.approveButton.performClick();
        idle();
        fingerprints().authenticationSucceeds();
    }

    /** Taps approve and returns the key-guard confirmation the screen asks for. */
    private static Intent confirmCredential(ApproveActivity approve) {
        approve.approveButton.performClick();
        idle();
        ShadowActivity.IntentForResult confirm = shadowOf(approve).getNextStartedActivityForResult();
        assertEquals(9100, confirm.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        return confirm.intent;
    }

    @SuppressWarnings("unchecked")
    private double approveAndReadLocationCode(ApproveActivity approve) {
        // The session id is read before approving, because the screen finishes afterwards.
        String sessionId = approve.session.sessionId;
        approveWithFingerprint(approve);
        closeApproval(approve);
        Map<String, Object> location = null;
        // Unlike replyTo, this keeps the last matching reply.
        for (Map<String, Object> reply : server.replies()) {
            if (sessionId.equals(reply.get("session_id"))) {
                location = (Map<String, Object>) reply.get("user_location");
            }
        }
        // The reply's device_rooted attribute must equal the app's stored "rooted_device_reported"
        // flag.
        assertEquals(Preferences.getBoolean(app(), "rooted_device_reported"), ((Map<String, Object>) location.get("attributes")).get("device_rooted"));
        // The error code comes out of the parsed reply as a Double, which is why the tests compare
        // with 103.0, 105.0 and 100.0.
        return (Double) ((Map<String, Object>) location.get("error")).get("code");
    }

    /** Waits for the approval screen to finish and hands its result to Home. */
    private void closeApproval(ApproveActivity approve) {
        // await runs the main looper, so the finish the screen posted takes effect.
        await(approve::isFinishing);
        // Robolectric does not pass a finished activity's result to its caller, so the screen's
        // own intent and result are handed to Home here.
        shadowOf(home()).receiveResult(approve.getIntent(), shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
        // Removing the approval screen from the list stops the base class from closing it a second
        // time.
        screens.remove(screens.size() - 1).close();
    }

    private static Map<String, Object> replyTo(Map<String, String> push) {
        for (Map<String, Object> reply : server.replies()) {
            if (push.get("session_id").equals(reply.get("session_id"))) {
                return reply;
            }
        }
        return null;
    }

    /**
     * Only a request the server answered with 200 counts.
     */
    private static boolean incompatibleReported(String sessionId) {
        for (StandInServer.Received r : server.requests()) {
            if (r.path.endsWith("/incompatible") && sessionId.equals(r.query.get("session_id")) && r.status == 200) {
                return true;
            }
        }
        return false;
    }

    private View geofencingRow() {
        ListView list = home().findViewById(R.id.more_list_view);
        // Position 2 of the More list is the geofencing row. A null convertView makes the adapter
        // inflate a new row from the current state.
        return list.getAdapter().getView(2, null, list);
    }

    /** The error text under the geofencing switch, or null when none shows. */
    private String geofencingError() {
        View row = geofencingRow();
        // An error counts only while its layout is VISIBLE, whatever text the view holds.
        if (row.findViewById(R.id.more_error_layout).getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) row.findViewById(R.id.more_error_text_view)).getText().toString();
    }
}
