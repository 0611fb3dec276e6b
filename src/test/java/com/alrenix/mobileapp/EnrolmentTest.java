package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;
import app.database.AccountDatabase;
import app.device.AppState;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.alrenix.mobileapp.ui.enrolment.EnrolmentActivity;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.listing.ListingFragment;
import com.alrenix.mobileapp.ui.modal.SuccessModalActivity;
import com.alrenix.mobileapp.ui.qrcapture.QRCodeReaderActivity;
import com.alrenix.mobileapp.ui.qrcapture.QrCodeReaderFragment;
import com.alrenix.stubserver.StandInServer;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Enrolment by a scanned activation code and by an enroll link (issue 9 items 2, 3; issue 8), and authentication by
 * an auth link or a scanned user:token code (item 10).
 */
public class EnrolmentTest extends AppTestBase {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** An approval screen that a test left open would hold back the next one. */
    @Before
    public void noActiveApproval() {
        ApproveQueue.getInstance().clearActive();
    }

    /** Closed screens unregister their receivers, as on the phone. */
    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
    }

    @Test
    public void scannedActivationCodeEnrolsAccount() {
        ActivityController<HomeActivity> homeCtl = launch(new Intent(Intent.ACTION_MAIN));
        HomeActivity home = homeCtl.get();
        String code = server.issueActivationCode("alice");

        // chooser: scan a QR code
        home.findViewById(R.id.add_account_button).performClick();
        Intent enrolIntent = awaitStarted(home, EnrolmentActivity.class);
        EnrolmentActivity enrol = open(EnrolmentActivity.class, enrolIntent).get();
        enrol.findViewById(R.id.enrol_select_scan_qr).performClick();
        shadowOf(home).receiveResult(enrolIntent, shadowOf(enrol).getResultCode(), shadowOf(enrol).getResultIntent());

        // camera permission: explained, asked with request 2, granted
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.camera_perm_explain), shadowOf(explain).getMessage().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // the scanner sees the code and returns it
        Intent scanIntent = awaitStarted(home, QRCodeReaderActivity.class);
        QRCodeReaderActivity scanner = open(QRCodeReaderActivity.class, scanIntent).get();
        homeCtl.pause().stop();
        scan(scanner, code);
        assertEquals(1000, shadowOf(scanner).getResultCode());
        shadowOf(home).receiveResult(scanIntent, 1000, shadowOf(scanner).getResultIntent());
        homeCtl.restart().resume();

        assertEnrolled(home, server.userIdFor(code), "alice");
    }

    @Test
    public void enrollLinkEnrolsAccount() {
        String code = server.issueActivationCode("bob");
        Intent link = link("enroll?activation_code=" + code);
        assertEquals(HomeActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        HomeActivity home = launch(link).get();

        assertEnrolled(home, server.userIdFor(code), "bob");
    }

    /**
     * An untrusted host is refused before any request; an unknown code (400) reads as a bad QR code when scanned and as
     * a bad link when linked; a server that can't be reached is a network error.
     */
    @Test
    public void refusedCodesShowTheirAlerts() {
        HomeActivity home = launch(new Intent(Intent.ACTION_MAIN)).get();
        int enrols = count("multi_enroll");

        home.onActivationCode(code("r:u1:evil.example"));
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_invalid_qrcode);
        assertEquals(enrols, count("multi_enroll"));

        String unknown = code("r:u2:" + StandInServer.HOST + ":" + server.port());
        home.onActivationCode(unknown);
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_invalid_qrcode);
        assertEquals(400, last("multi_enroll").status);

        launch(link("enroll?activation_code=" + unknown));
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_parsing_uri);

        home.onActivationCode(code("r:u3:" + StandInServer.HOST + ":1"));
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_network);
    }

    /** Codes the scanner can't read: three parts, an unknown user, a code that is no Base64. */
    @Test
    public void unreadableScannedCodesShowInvalidCodeAlert() {
        ActivityController<HomeActivity> homeCtl = launch(new Intent(Intent.ACTION_MAIN));
        QRCodeReaderActivity scanner = open(QRCodeReaderActivity.class, null).get();
        QrCodeReaderFragment reader = reader(scanner);

        scan(scanner, "a:b:c");
        assertFalse(reader.isProcessing);
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_invalid_qrcode);

        scan(scanner, "nobody:token");
        assertTrue(reader.isProcessing);
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_invalid_qrcode);
        assertFalse(reader.isProcessing);
        assertFalse(scanner.isFinishing());

        scan(scanner, "%%%");
        homeCtl.get().onActivityResult(1010, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        homeCtl.pause().resume();
        awaitAlert(R.string.alert_title_enrolment_failed, R.string.error_enrolment_invalid_qrcode);
    }

    @Test
    public void authLinkOpensApproval() {
        String userId = enrol("carol");
        Map<String, String> session = server.openSession(userId);
        HomeActivity home = launch(link("auth?user_id=" + userId + "&session_token=" + session.get("session_token"))).get();

        approvalShownAndDeclined(home, session);
        assertEquals(userId, last("session_info").headers.get("SP-USER-ID").get(0));
        // the reply done, the link's caller gets the phone back
        assertTrue(home.isFinishing());
    }

    @Test
    public void scannedSessionCodeOpensApproval() {
        String userId = enrol("dave");
        HomeActivity home = launch(new Intent(Intent.ACTION_MAIN)).get();
        Map<String, String> session = server.openSession(userId);
        QRCodeReaderActivity scanner = open(QRCodeReaderActivity.class, QRCodeReaderActivity.createIntent(home)).get();

        scan(scanner, userId + ":" + session.get("session_token"));
        await(scanner::isFinishing);
        assertEquals(1001, shadowOf(scanner).getResultCode());
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("success", false));
        approvalShownAndDeclined(home, session);
        assertFalse(home.isFinishing());
    }

    /** An auth link for a user not enrolled here, or for a session the server doesn't know, reads as a bad link. */
    @Test
    public void authLinkErrorsShowLinkAlert() {
        String userId = enrol("erin");
        launch(link("auth?user_id=nobody&session_token=t"));
        awaitAlert(R.string.alert_title_error, R.string.error_parsing_uri);

        launch(link("auth?user_id=" + userId + "&session_token=unknown"));
        awaitAlert(R.string.alert_title_error, R.string.error_parsing_uri);
        assertEquals(404, last("session_info").status);
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Opens Home once the app holds its key pair (made at the first launch). */
    private ActivityController<HomeActivity> launch(Intent intent) {
        givePhone();
        if (AppState.rsaKeyPair == null) {
            open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
            await(() -> AppState.rsaKeyPair != null);
        }
        ActivityController<HomeActivity> controller = open(HomeActivity.class, intent);
        idle();
        return controller;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup();
    }

    private String enrol(String username) {
        String code = server.issueActivationCode(username);
        String userId = server.userIdFor(code);
        launch(link("enroll?activation_code=" + code));
        await(() -> AccountDatabase.getInstance(app()).loadAccount(userId) != null);
        return userId;
    }

    private void assertEnrolled(HomeActivity home, String userId, String username) {
        SuccessModalActivity success = open(SuccessModalActivity.class, awaitStarted(home, SuccessModalActivity.class)).get();
        success.findViewById(R.id.modal_success_continue).performClick();
        idle(); // ButterKnife takes clicks again once its post ran
        assertTrue(success.isFinishing());
        assertTrue(server.isEnrolled(userId));
        Account account = AccountDatabase.getInstance(app()).loadAccount(userId);
        assertEquals(username, account.getUsername());
        assertEquals(server.baseUrl(), account.getFtApiServerBaseUrl());
        ListingFragment listing = (ListingFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(listing.adapter.accounts.stream().anyMatch(a -> userId.equals(a.getUserId())));
    }

    /** The approval screen opens for the server's session; declined there, the server closes the session. */
    private void approvalShownAndDeclined(HomeActivity home, Map<String, String> session) {
        Intent intent = awaitStarted(home, ApproveActivity.class);
        PendingSession pending = intent.getParcelableExtra("session");
        assertEquals(session.get("session_id"), pending.sessionId);
        ApproveActivity approve = open(ApproveActivity.class, intent).get();
        approve.findViewById(R.id.approve_decline_button).performClick();
        await(approve::isFinishing);
        Map<String, Object> reply = server.replies().get(server.replies().size() - 1);
        assertEquals(session.get("session_id"), reply.get("session_id"));
        assertEquals("reject", reply.get("reply"));
        shadowOf(home).receiveResult(intent, shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
    }

    /** Started activities are recorded app-wide: skips the others. */
    private static Intent awaitStarted(Activity activity, Class<? extends Activity> started) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && started.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static QrCodeReaderFragment reader(QRCodeReaderActivity activity) {
        return (QrCodeReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.qr_reader_fragment);
    }

    /** The phone's camera found a QR code: the detector hands it to the fragment's listener. */
    private static void scan(QRCodeReaderActivity activity, String value) {
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        reader(activity).onDetections(barcode);
        idle();
    }

    private static String code(String plain) {
        return Base64.encodeToString(plain.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static Intent link(String rest) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("alrenix://" + rest));
    }

    /** Waits for the alert (other dialogs, such as Play services', may show as well) and presses its OK. */
    private void awaitAlert(int title, int message) {
        String text = app().getString(message);
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && text.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        assertEquals(app().getString(title), shadowOf(found[0]).getTitle().toString());
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int count(String endpoint) {
        return (int) server.requests().stream().filter(r -> r.path.endsWith("/" + endpoint)).count();
    }

    private static StandInServer.Received last(String endpoint) {
        List<StandInServer.Received> all = server.requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.endsWith("/" + endpoint)) {
                return all.get(i);
            }
        }
        throw new AssertionError("no " + endpoint);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
