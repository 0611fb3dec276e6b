package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import app.approve.queue.PendingSession;
import app.database.AccountDatabase;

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

import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Enrolment by a scanned activation code and by an enroll link, and authentication by
 * an auth link or a scanned user:token code.
 */
public class EnrolmentTest extends AppTestBase {

    @Test
    public void scannedActivationCodeEnrolsAccount() {
        ActivityController<HomeActivity> homeCtl = launch(new Intent(Intent.ACTION_MAIN));
        HomeActivity home = homeCtl.get();
        String code = server.issueActivationCode("alice");

        // the scanner sees the code and returns it
        QRCodeReaderActivity scanner = openScanner(home);
        homeCtl.pause().stop();
        scan(scanner, code);
        assertEquals(1000, shadowOf(scanner).getResultCode());
        shadowOf(home).receiveResult(scanner.getIntent(), 1000, shadowOf(scanner).getResultIntent());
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
        // the server's enrolment time (UTC, nine fraction digits) is kept to the millisecond
        Account bob = AccountDatabase.getInstance(app()).loadAccount(server.userIdFor(code));
        long sinceEnrolled = bob.updatedAt.getTime() - bob.getEnrolledAt().getTime();
        assertTrue(sinceEnrolled + " ms", sinceEnrolled >= 0 && sinceEnrolled < 5000);

        // a plain activation code, without scheme, enrols as well
        String plain = server.issueActivationCode("bonnie");
        assertEnrolled(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(plain))).get(), server.userIdFor(plain), "bonnie");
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
        QRCodeReaderActivity scanner = open(QRCodeReaderActivity.class, null);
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

        // the bare code user:token opens the approval as well
        Map<String, String> next = server.openSession(userId);
        approvalShownAndDeclined(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(userId + ":" + next.get("session_token")))).get(), next);
    }

    /** With an account listed, Add account still shows and leads to the scanner. */
    @Test
    public void scannedSessionCodeOpensApproval() {
        String userId = enrol("dave");
        HomeActivity home = launch(new Intent(Intent.ACTION_MAIN)).get();
        Map<String, String> session = server.openSession(userId);
        QRCodeReaderActivity scanner = openScanner(home);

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

    private void assertEnrolled(HomeActivity home, String userId, String username) {
        SuccessModalActivity success = open(SuccessModalActivity.class, started(SuccessModalActivity.class.getName()));
        success.findViewById(R.id.modal_success_continue).performClick();
        idle(); // ButterKnife takes clicks again once its post ran
        assertTrue(success.isFinishing());
        assertTrue(server.isEnrolled(userId));
        Account account = AccountDatabase.getInstance(app()).loadAccount(userId);
        assertEquals(username, account.getUsername());
        assertEquals(server.baseUrl(), account.getFtApiServerBaseUrl());
        assertTrue(((ListingFragment) current(home)).adapter.accounts.stream().anyMatch(a -> userId.equals(a.getUserId())));
    }

    /** The approval screen opens for the server's session; declined there, the server closes the session. */
    private void approvalShownAndDeclined(HomeActivity home, Map<String, String> session) {
        Intent intent = started(ApproveActivity.class.getName());
        PendingSession pending = intent.getParcelableExtra("session");
        assertEquals(session.get("session_id"), pending.sessionId);
        ApproveActivity approve = open(ApproveActivity.class, intent);
        approve.findViewById(R.id.approve_decline_button).performClick();
        await(approve::isFinishing);
        Map<String, Object> reply = server.replies().get(server.replies().size() - 1);
        assertEquals(session.get("session_id"), reply.get("session_id"));
        assertEquals("reject", reply.get("reply"));
        shadowOf(home).receiveResult(intent, shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
    }

    /** Add account, shown with or without accounts; the chooser's Scan QR code; the camera permission: the scanner. */
    private QRCodeReaderActivity openScanner(HomeActivity home) {
        View add = home.findViewById(R.id.add_account_button);
        assertTrue(add.isShown());
        add.performClick();
        Intent enrolIntent = started(EnrolmentActivity.class.getName());
        EnrolmentActivity enrol = open(EnrolmentActivity.class, enrolIntent);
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
        return open(QRCodeReaderActivity.class, started(QRCodeReaderActivity.class.getName()));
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

    /** Waits for the alert (other dialogs, such as the rooted-device one, may show as well) and presses its OK. */
    private void awaitAlert(int title, int message) {
        await(() -> !alerts(app().getString(message)).isEmpty());
        AlertDialog alert = alerts(app().getString(message)).get(0);
        assertEquals(app().getString(title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
