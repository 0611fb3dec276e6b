/*
 * Robolectric tests that drive the app against StandInServer stubs through the screens, pushes and
 * services a phone would use. They cover the status sync on resume across two servers and the
 * history screen. They also cover plain, encrypted and too-new message pushes, unenroll pushes for
 * this and another device, and outdated-app answers. The rest cover the More tab links, and
 * account removal with its logout job and retry at the next launch. Inherited helpers such as
 * enrol, open, push, await, idle and alerts do most of the driving, together with the private
 * helpers at the end.
 */
package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.approve.queue.ApproveQueue;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.net.api.LogoutJobManager;
import com.alrenix.mobileapp.ui.accountinfo.AccountInfoActivity;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.listing.ListingFragment;
import com.alrenix.mobileapp.ui.more.MoreFragment;
import com.alrenix.mobileapp.ui.more.OssLicensesActivity;
import com.alrenix.stubserver.StandInServer;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Accounts and More tab: status on resume, history, message push, unenroll push, app outdated, More tab,
 * remove account.
 */
public class AccountTest extends AppTestBase {

    // ---- account status on resume -------------------------------------------------------------------

    /** Banners and the open session live on a second server, so that they stay with this test. */
    @Test
    public void resumeSyncsAccountStatus() throws Exception {
        // A second server, so that the account enrolled there is synced in a status request of its
        // own.
        StandInServer other = new StandInServer();
        other.start();
        try {
            String alice = enrol(other, "alice");
            String bob = enrol(server, "bob");
            AccountDatabase db = AccountDatabase.getInstance(app());
            Account stale = db.loadAccount(alice);
            // Makes the stored name stale, so the test can check that the sync rewrites it from
            // the server.
            stale.setUsername("alice (old name)");
            db.updateAccount(stale);
            // The first server drops this account, so the resume sync must delete it locally.
            server.unenroll(bob);
            // Two banners make the snackbar number the first one as 1 of 2.
            other.addBanner(7, "Maintenance tonight", "warning");
            other.addBanner(0, "out of sync", "error");
            // A session opened for the account on the second server should reach the approval
            // screen once the sync has run.
            Map<String, String> session = other.openSession(alice);

            HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
            // Waits for both effects of the resume: the unenrolled account is gone from the
            // database and the session is active in the queue.
            await(() -> db.loadAccount(bob) == null && ApproveQueue.getInstance().getActiveSession() != null);
            // the key pair made when bob went reaches alice's server
            awaitKeyOnServer(other, alice);
            // one request per server, each with its own accounts
            assertEquals(Arrays.asList(alice), new Gson().fromJson(last(other, "accounts_status").body, Map.class).get("user_ids"));
            // The first server's request must not carry the second server's account.
            assertFalse(last(server, "accounts_status").body.contains(alice));
            ShadowActivity.IntentForResult approval;
            // Other activities may be started first, so they are skipped until the approval screen
            // appears.
            do {
                approval = shadowOf(home).getNextStartedActivityForResult();
            } while (!ApproveActivity.class.getName().equals(approval.intent.getComponent().getClassName()));
            assertEquals(session.get("session_id"), ApproveQueue.getInstance().getActiveSession().sessionId);
            // the approval screen closes unanswered
            shadowOf(home).receiveResult(approval.intent, Activity.RESULT_CANCELED, null);
            assertNull(ApproveQueue.getInstance().getActiveSession());

            // The name from the server has replaced the stale local one.
            assertEquals("alice", db.loadAccount(alice).getUsername());
            List<String> shown = new ArrayList<>();
            // The Accounts list was reloaded after the sync, so it keeps one account and drops the
            // other.
            for (Account a : listing(home).adapter.accounts) {
                shown.add(a.getUsername());
            }
            assertTrue(shown.contains("alice") && !shown.contains("bob"));
            // the first of the server's banners, numbered as there are several
            TextView banner = home.findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals("[1/2] Maintenance tonight", banner.getText().toString());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the extra server running.
            other.stop();
        }
    }

    // ---- account info and history -------------------------------------------------------------------

    @Test
    public void accountInfoShowsHistory() {
        String carol = enrol("carol");
        // Counts history requests first, so the wait below knows the screen's own request arrived
        // before the empty state is checked.
        int asked = count("account_history");
        AccountInfoActivity empty = openInfo(carol);
        await(() -> count("account_history") > asked);
        idle();
        // With no logins on the server yet, the empty layout is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.account_info_history_empty_layout).getVisibility());
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        // An hour before now, in seconds; the date check below multiplies by 1000 to get back to
        // milliseconds.
        long when = System.currentTimeMillis() / 1000 - 3600;
        server.addLogin(carol, when, "Login", "allow", "CH", ip);
        // A denied entry one minute later, with an unknown type and without country or IP.
        server.addLogin(carol, when + 60, "Fax", "deny", null, null);

        // A second screen is opened so that it fetches the history again, now with two entries.
        AccountInfoActivity info = openInfo(carol);
        ListView list = info.findViewById(R.id.account_info_history_list_view);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("History", info.titleView.getText().toString());
        assertEquals("carol", info.subtitleView.getText().toString());
        // newest first: an unknown type has no title, no IP means no place
        View denied = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.icn_error_small, iconOf(denied));
        assertEquals("", text(denied, R.id.account_info_history_title));
        assertEquals("No location information", text(denied, R.id.account_info_history_subtitle));
        View allowed = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.icn_success_small, iconOf(allowed));
        assertEquals("Login", text(allowed, R.id.account_info_history_title));
        // The country code is shown as its English name, followed by the IP in brackets.
        assertEquals("Switzerland (" + ip + ")", text(allowed, R.id.account_info_history_subtitle));
        // The expected date uses the default locale and time zone, so the screen must format the
        // date the same way.
        assertEquals(new SimpleDateFormat("d MMM yyyy, HH:mm").format(new Date(when * 1000)),
                text(allowed, R.id.account_info_history_date));
        // INVISIBLE rather than GONE once entries exist.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.account_info_history_empty_layout).getVisibility());
    }

    // ---- message push ------------------------------------------------------------------------------

    @Test
    public void messagePushWhileOpenShowsAlert() {
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // A minimum version of 1.3.1 equals the version the More tab test expects, so the message
        // is not treated as too new.
        push(message("Your card was renewed", "text/plain", "utf-8", "1.3.1"));
        // With the app in front, the message becomes an alert and no notification is posted.
        assertFalse(alerts("Your card was renewed").isEmpty());
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void encryptedMessageToClosedAppNotifiesAndOpensAlert() throws Exception {
        String erin = enrol("erin");
        screens.get(0).close(); // the app is in the background
        NotificationManager notifications = app().getSystemService(NotificationManager.class);

        push(message("bm90IGFuIGVudmVsb3Bl", "application/cms", "base64", "1.0.0"));
        assertEquals("an undecryptable message is dropped", 0, shadowOf(notifications).size());

        // Both messages use message id m1, so the encrypted one, built for this account's public
        // key, replaces the plain one's notification.
        push(message("Your card was renewed", "text/plain", "utf-8", "1.0.0"));
        push(message(StandInServer.envelope("Sign-in from a new browser", server.publicKeyOf(erin)), "application/cms", "base64", "1.0.0"));
        // the newer message replaces the older one and opens its own alert, also with an approval notified after it
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sign-in from a new browser", shadowOf(notification).getContentText().toString());
        // An approval push for the same account adds a second notification, tagged with the user
        // id and numbered 0.
        push(server.openSession(erin));
        await(() -> shadowOf(notifications).size() == 2);
        Notification approval = shadowOf(notifications).getNotification(erin, 0);
        // Tapping the message notification starts the home screen, which must then show the
        // message as an alert.
        notification.contentIntent.send();
        open(HomeActivity.class, started(HomeActivity.class.getName()));
        assertFalse(alerts("Sign-in from a new browser").isEmpty());
        // Tapping the approval notification afterwards starts the home screen without a body
        // extra.
        approval.contentIntent.send();
        assertNull(started(HomeActivity.class.getName()).getStringExtra("body"));
    }

    // ---- unenroll push -----------------------------------------------------------------------------

    @Test
    public void unenrollPushRemovesAccountAndReloadsList() {
        String frank = enrol("frank");
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        Map<String, String> unenroll = server.unenroll(frank);
        // A copy of the unenroll push that names another device, sent before the real one.
        Map<String, String> otherDevice = new LinkedHashMap<>(unenroll);
        otherDevice.put("device_id", "another-device");
        push(otherDevice);
        assertNotNull("the push must name this device", AccountDatabase.getInstance(app()).loadAccount(frank));

        // The real push removes the account, and the open list no longer contains it.
        push(unenroll);
        assertNull(AccountDatabase.getInstance(app()).loadAccount(frank));
        for (Account a : listing(home).adapter.accounts) {
            assertFalse(frank.equals(a.getUserId()));
        }
    }

    // ---- app outdated --------------------------------------------------------------------------------

    @Test
    public void outdatedAnswerOffersStoreUpdate() {
        enrol("grace");
        HomeActivity home;
        String update = app().getString(R.string.app_update_dialog_message);
        AtomicInteger told = new AtomicInteger();
        // Counts app-outdated broadcasts, so that each 412 answer can be checked to produce
        // exactly one.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.incrementAndGet();
            }
        }, new IntentFilter("com.swisscom.mobileid.action.APP_OUTDATED"));
        // Requests before this point are left out of the 412 count below.
        int from = server.requests().size();
        // Every request gets 412 until the reset in finally, so later tests see a normal server.
        server.setOutdated(true);
        try {
            home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
            await(() -> !alerts(update).isEmpty());
        } finally {
            server.setOutdated(false);
        }
        // The status sync on resume was one of the refused requests.
        assertEquals(412, last("accounts_status").status);
        // each outdated answer is told once, through whichever client asked
        long answers = server.requests().stream().skip(from).filter(r -> r.status == 412).count();
        // Waits for at least as many broadcasts as answers, then requires an exact match, so a
        // duplicate broadcast fails the test.
        await(() -> told.get() >= answers);
        assertEquals(answers, told.get());
        TextView bar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app().getString(R.string.app_update_snackbar_text), bar.getText().toString());
        // Confirming the dialog opens the store page for this package.
        alerts(update).get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app().getPackageName(), started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void pushNeedingNewerAppAsksForUpdateOnce() {
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // 1.3.2 is above the app's 1.3.1, so the push asks for an update instead of showing the
        // message.
        push(message("too new", "text/plain", "utf-8", "1.3.2"));
        TextView bar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app().getString(R.string.app_update_snackbar_text), bar.getText().toString());
        String update = app().getString(R.string.app_update_dialog_message);
        int dialogs = alerts(update).size();
        assertTrue(dialogs > 0);
        // A version that is not a number also refuses the message, but must not open a second
        // dialog.
        push(message("malformed", "text/plain", "utf-8", "one"));
        assertEquals("the update dialog comes once", dialogs, alerts(update).size());
        assertTrue(alerts("too new").isEmpty() && alerts("malformed").isEmpty());
        ((View) bar.getParent().getParent()).performClick();
        assertEquals("market://details?id=" + app().getPackageName(), started(Intent.ACTION_VIEW).getDataString());
    }

    // ---- More tab ----------------------------------------------------------------------------------

    @Test
    public void moreTabLinksLicencesAndVersion() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        MoreFragment more = showMore(home);
        PackageInfo pkg = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        // The version line combines the version name with the package's versionCode.
        assertEquals(app().getString(R.string.version, "1.3.1", pkg.versionCode), more.version.getText().toString());

        ListView list = more.getView().findViewById(R.id.more_list_view);
        assertEquals("Learn more", text(list.getAdapter().getView(0, null, list), R.id.more_title));
        // Row 0 opens the web page with a VIEW intent.
        clickRow(list, 0);
        assertEquals("https://www.signin-service.example/en", started(Intent.ACTION_VIEW).getDataString());

        assertEquals("Acknowledgements", text(list.getAdapter().getView(1, null, list), R.id.more_title));
        clickRow(list, 1);
        // Row 1 starts the licences screen, which is opened here from the intent it started.
        OssLicensesActivity licences = open(OssLicensesActivity.class, started(OssLicensesActivity.class.getName()));
        assertEquals("Acknowledgements", licences.titleView.getText().toString());
        String url = shadowOf(licences.webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/oss_licenses.html", url);
        // The loaded URL must name an asset that exists and is not empty.
        assertTrue(app().getAssets().open(url.substring("file:///android_asset/".length())).available() > 0);
    }

    // ---- remove account ------------------------------------------------------------------------------

    @Test
    public void removeAccountLogsOutThroughTheJob() {
        String judy = enrol("judy");
        String heidi = enrol("heidi");
        // Remove account takes the newest account
        ContentValues newest = new ContentValues();
        newest.put("enrolled_at", System.currentTimeMillis() + 1000);
        // Written straight into the accounts table, outside the app, to set the order.
        AccountDatabase.getInstance(app()).getWritableDatabase().update("accounts", newest, "user_id=?", new String[]{heidi});
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView list = showMore(home).getView().findViewById(R.id.more_list_view);
        // Row 3 is Remove account; rows 0 and 1 are checked in the More tab test.
        assertEquals("Remove account", text(list.getAdapter().getView(3, null, list), R.id.more_title));
        clickRow(list, 3);
        // Confirms the removal dialog.
        alerts(app().getString(R.string.alert_remove_account_msg)).get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AccountDatabase db = AccountDatabase.getInstance(app());
        // The default load no longer returns the account, while loadAccount with true still does
        // until the logout is confirmed.
        assertNull(db.loadAccount(heidi));
        assertNotNull("kept until the server confirms", db.loadAccount(heidi, true));
        // After the removal, the home screen shows the Accounts tab again.
        assertTrue(current(home) instanceof ListingFragment);
        // As in the resume test, a key reaches the remaining account's server; the test waits for
        // it before running the job.
        awaitKeyOnServer(server, judy);
        // The dispatched service is only recorded as started, so the test runs it.
        runLogoutJob(heidi);
        // Once the job is done, even the load that includes pending accounts finds nothing, and
        // the server has logged the user out and unenrolled them.
        await(() -> db.loadAccount(heidi, true) == null);
        assertTrue(server.logouts().contains(heidi));
        assertFalse(server.isEnrolled(heidi));
    }

    @Test
    public void pendingLogoutIsRetriedAndScheduledAgainAtLaunch() {
        String ivan = enrol("ivan");
        AccountDatabase db = AccountDatabase.getInstance(app());
        ContentValues pending = new ContentValues();
        // Marks the account as waiting for logout, as a removal would.
        pending.put("logout_pending", 1);
        db.getWritableDatabase().update("accounts", pending, "user_id=?", new String[]{ivan});

        // 412 answers make the logout fail; the flag is reset in finally.
        server.setOutdated(true);
        try {
            open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
            runLogoutJob(ivan);
            // The job records the failure per user id.
            await(() -> LogoutJobManager.reportedLogoutErrors.containsKey(ivan));
        } finally {
            server.setOutdated(false);
        }
        idle();
        assertNotNull("a failed logout keeps the account", db.loadAccount(ivan, true));

        // next launch
        screens.forEach(ActivityController::close);
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // The fresh launch schedules the pending logout again; with the server back to normal it
        // succeeds and clears the recorded error.
        runLogoutJob(ivan);
        await(() -> db.loadAccount(ivan, true) == null);
        assertTrue(server.logouts().contains(ivan));
        assertFalse(LogoutJobManager.reportedLogoutErrors.containsKey(ivan));
    }

    // ---- the app's own paths, driven as the phone would -----------------------------------------------

    /** Taps the account's row on the Accounts tab and opens the screen it starts. */
    private AccountInfoActivity openInfo(String userId) {
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView list = listing(home).getView().findViewById(R.id.listing_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((Account) list.getAdapter().getItem(i)).getUserId())) {
                clickRow(list, i);
            }
        }
        return open(AccountInfoActivity.class, started(AccountInfoActivity.class.getName()));
    }

    private MoreFragment showMore(HomeActivity home) {
        // Selects the tab through the bottom navigation, as a tap would, and returns the fragment
        // that is then shown.
        home.bottomNavigationView.setSelectedItemId(R.id.tab_more);
        idle();
        return (MoreFragment) current(home);
    }

    /** Runs the logout job the dispatcher started for this user, as the system starts its service. */
    private void runLogoutJob(String userId) {
        Intent started;
        // Skips started services until one whose tag extra is this user id.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!userId.equals(started.getStringExtra("tag")));
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(LogoutJobManager.LogoutJobService.class, started).create().startCommand(0, 1);
    }

    /**
     * Builds the data of a message push; every message uses id m1.
     */
    private static Map<String, String> message(String payload, String mimetype, String encoding, String minAppVersion) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("action", "message");
        data.put("min_app_version", minAppVersion);
        data.put("message_id", "m1");
        data.put("payload", payload);
        data.put("mimetype", mimetype);
        data.put("encoding", encoding);
        return data;
    }

    private static void clickRow(ListView list, int position) {
        // Clicks with a fresh row view and the position as id, then idles so the click's effects
        // run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static int iconOf(View row) {
        ImageView icon = row.findViewById(R.id.account_info_history_status);
        // Returns the drawable's resource id, so tests compare icons by resource.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListingFragment listing(HomeActivity home) {
        // Valid only while the Accounts tab is shown; with another tab the cast fails.
        return (ListingFragment) current(home);
    }
}
