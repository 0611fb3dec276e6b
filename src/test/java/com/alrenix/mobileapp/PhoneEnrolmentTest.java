package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.ui.enrolment.PhoneEnrolmentSuccessListener;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.ui.enrolment.CountryCodesActivity;
import com.alrenix.mobileapp.ui.enrolment.EnrolmentActivity;
import com.alrenix.mobileapp.ui.enrolment.EnrolmentSelectFragment;
import com.alrenix.mobileapp.ui.enrolment.PhoneFragment;
import com.alrenix.mobileapp.ui.enrolment.PhoneVerifyFragment;
import com.alrenix.mobileapp.ui.enrolment.ScanInfoFragment;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.modal.AttentionModalActivity;
import com.alrenix.mobileapp.ui.modal.SuccessModalRecoveryCodeActivity;
import com.alrenix.stubserver.StandInServer;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enrolment by phone number: PhoneFragment's number, the SMS code, the in-app steps, the account. */
public class PhoneEnrolmentTest extends AppTestBase {

    /**
     * Launched before each test; only the first test uses it, for the add-account button and to
     * receive the enrolment result.
     */
    private HomeActivity home;

    /** PhoneFragment and PhoneVerifyFragment call the fixed host on the default HTTPS port. */
    @BeforeClass
    public static void listenOnHttpsPort() throws Exception {
        // The server is shared by the whole class, so it is stopped before it is started again on
        // 443.
        server.stop();
        server.start(443);
    }

    /** The app comes to the foreground, where it fetches its remote config, before the tests open its screens. */
    @Before
    public void launchApp() {
        home = launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @After
    public void proceedProfile() {
        server.setInAppProfile("proceed");
        server.setBlockedMsisdnPrefix(null);
    }

    @Test
    public void phoneNumberEnrolsAccountAndShowsRecoveryCode() throws Exception {
        home.findViewById(R.id.add_account_button).performClick();
        // The add button starts EnrolmentActivity for a result; its intent is kept so the result
        // can later be handed back to home.
        Intent enrolIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        EnrolmentActivity enrol = open(EnrolmentActivity.class, enrolIntent);

        PhoneVerifyFragment verify = submitNumber(enrol, "791234567");
        String msisdn = verify.userPhone.msisdn;
        // The picked "+41" and the typed national number join into the MSISDN: "+41" + "791234567"
        // gives "+41791234567".
        assertEquals("+41791234567", msisdn);
        // Marks where this enrolment's requests begin, so paths(from) sees only them.
        int from = server.requests().size();
        // Setting the text alone starts verification; no button is pressed.
        verify.codeView.setText(server.smsCode(msisdn));
        await(enrol::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(enrol).getResultCode());
        assertEquals(Arrays.asList("inapp/verify", "inapp/profile", "inapp/activation_code", "multi_enroll", "mobile/totp",
                "inapp/recovery_code"), paths(from));
        List<Account> accounts = AccountDatabase.getInstance(app()).listAccounts();
        Account account = accounts.get(accounts.size() - 1);
        assertEquals(msisdn, account.getUsername());
        assertTrue(server.isEnrolled(account.getUserId()));
        String recoveryCode = shadowOf(enrol).getResultIntent().getStringExtra("recovery_code");
        // Splitting on quotes and taking index 3 reads the first string value. For a body shaped
        // like {"recovery_code":"X"} the pieces are {, recovery_code, :, X, so index 3 is X.
        assertEquals(recoveryCode, last("inapp/recovery_code").response.split("\"")[3]);
        // it came enveloped for the device's key; the screen shows it decrypted
        String issued = server.recoveryCodeOf(account.getUserId());
        assertNotEquals(issued, recoveryCode);

        // Handing enrol's result to home by hand is what makes home start the recovery-code modal
        // checked next.
        shadowOf(home).receiveResult(enrolIntent, Activity.RESULT_OK, shadowOf(enrol).getResultIntent());
        Intent modal = shadowOf(home).getNextStartedActivity();
        assertEquals(SuccessModalRecoveryCodeActivity.class.getName(), modal.getComponent().getClassName());
        SuccessModalRecoveryCodeActivity shown = open(SuccessModalRecoveryCodeActivity.class, modal);
        assertEquals(issued, shown.recoveryCodeView.getText().toString());

        // a code enveloped for another key can't be read here, and its envelope is not shown as the code
        String otherKey = CryptoHelper.encodePublicKeyPem(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        modal.putExtra("recovery_code", StandInServer.envelope(issued, otherKey));
        // The same modal intent is reused with only its recovery_code extra replaced.
        assertEquals("", open(SuccessModalRecoveryCodeActivity.class, modal).recoveryCodeView.getText().toString());
    }

    /** A wrong code may be typed again; the third ends the token (CODE_GONE_FINAL) and the QR scan is offered. */
    @Test
    public void rejectedCodeLeadsToQrScan() {
        EnrolmentActivity enrol = open(EnrolmentActivity.class, null);
        PhoneVerifyFragment verify = submitNumber(enrol, "791110000");
        String code = server.smsCode(verify.userPhone.msisdn);
        // Adds one to the real code, wrapping within four digits: 1234 gives 1235, and 9999 gives
        // (9999 + 1) % 10000 = 0, formatted as 0000.
        String wrong = String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000);
        int verifies = count("inapp/verify");

        verify.codeView.setText(wrong);
        // Waits both for a new verify request and for the in-progress flag to clear, so the status
        // and alert are read after the reply has been handled.
        await(() -> count("inapp/verify") > verifies && !verify.verifyInProgress);
        assertEquals(400, last("inapp/verify").status);
        assertEquals(1, alerts(app().getString(R.string.phone_verify_error_code)).size());
        assertTrue(current(enrol) instanceof PhoneVerifyFragment);
        // Each retry clears the field and then types the wrong code again. The second wrong try
        // stays on this screen; the third ends on ScanInfoFragment.
        verify.codeView.setText("");
        verify.codeView.setText(wrong);
        await(() -> !verify.verifyInProgress);
        verify.codeView.setText("");
        verify.codeView.setText(wrong);
        await(() -> current(enrol) instanceof ScanInfoFragment);
        assertEquals(410, last("inapp/verify").status);

        current(enrol).getView().findViewById(R.id.scan_info_continue).performClick();
        // Continuing from the scan-info screen ends the activity with result code 1004.
        assertEquals(1004, shadowOf(enrol).getResultCode());
        assertTrue(enrol.isFinishing());
    }

    /** A warning profile asks first: go back aborts the in-app token, proceed enrols; any other answer restarts. */
    @Test
    public void warningProfileGoBackAbortsAndProceedEnrols() {
        server.setInAppProfile("warn");
        EnrolmentActivity enrol = open(EnrolmentActivity.class, null);
        PhoneVerifyFragment verify = submitNumber(enrol, "791112222");
        // Kept so it can be matched with the token in the abort request's query.
        String token = verify.userPhone.inAppToken;
        verify.codeView.setText(server.smsCode(verify.userPhone.msisdn));
        answerAttention(enrol, R.id.modal_attention_go_back);
        await(() -> current(enrol) instanceof EnrolmentSelectFragment);
        assertEquals(token, last("inapp/abort").query.get("token"));
        assertEquals(200, last("inapp/abort").status);
        // Go back returns to the chooser inside the same activity, so the same enrol is reused for
        // the next number.
        assertFalse(enrol.isFinishing());

        verify = submitNumber(enrol, "791113333");
        verify.codeView.setText(server.smsCode(verify.userPhone.msisdn));
        answerAttention(enrol, R.id.modal_attention_proceed);
        await(enrol::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(enrol).getResultCode());
        assertEquals(200, last("inapp/recovery_code").status);
        // The only abort so far is the one from the first run; proceeding sent none.
        assertEquals(1, count("inapp/abort"));

        // Under the deny profile no attention modal is answered; the activity finishes by itself
        // with result code 1005.
        server.setInAppProfile("deny");
        EnrolmentActivity again = open(EnrolmentActivity.class, null);
        verify = submitNumber(again, "791114444");
        verify.codeView.setText(server.smsCode(verify.userPhone.msisdn));
        await(again::isFinishing);
        assertEquals(1005, shadowOf(again).getResultCode());
    }

    /** A blocked dial code shows its alert and stays on the form; an empty reCAPTCHA token sends nothing. */
    @Test
    public void blockedCountryAndEmptyRecaptchaStayOnForm() {
        server.setBlockedMsisdnPrefix("+44");
        EnrolmentActivity enrol = open(EnrolmentActivity.class, null);
        enrol.findViewById(R.id.enrol_select_add_account).performClick();
        idle();
        PhoneFragment phone = (PhoneFragment) current(enrol);
        phone.dialCodeView.setText("+44");
        phone.newPhoneView.setText("7700900123");
        int requests = server.requests().size();
        // Calling the listener directly stands in for Play services' reCAPTCHA answer. An empty
        // token must send no request at all and shows the server-error alert.
        new PhoneEnrolmentSuccessListener(phone).onSuccess(RecaptchaShadow.answer(""));
        assertEquals(requests, server.requests().size());
        assertEquals(1, alerts(app().getString(R.string.error_enrolment_server_error)).size());

        new PhoneEnrolmentSuccessListener(phone).onSuccess(RecaptchaShadow.answer("token"));
        await(() -> !phone.enrolmentInProgress);
        assertEquals(403, last("inapp/enroll").status);
        assertEquals(1, alerts(app().getString(R.string.error_enrolment_country_code_blacklisted)).size());
        // After the 403 the form stays usable: it is still the current fragment, the activity is
        // open and the number field is enabled.
        assertTrue(current(enrol) == phone && !enrol.isFinishing() && phone.newPhoneView.isEnabled());

        // the screen closes while the number is sent again: the refusal no longer reaches it
        List<Throwable> crashes = new ArrayList<>();
        // Collects errors that reach RxJava's global handler, so a late error becomes a test
        // failure instead of going unseen.
        RxJavaPlugins.setErrorHandler(crashes::add); // on a phone, an error no one handles ends the app
        try {
            new PhoneEnrolmentSuccessListener(phone).onSuccess(RecaptchaShadow.answer("token"));
            // The last screen opened is this enrolment; it is destroyed while the request is still
            // in flight.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            // The deadline is one second from now.
            long answered = System.nanoTime() + 1_000_000_000L; // the stand-in server answers within this
            // Polling until the deadline passes lets the server's reply arrive after the screen is
            // gone.
            await(() -> System.nanoTime() > answered);
        } finally {
            // Reset in finally so that later tests get RxJava's default handler back, even if this
            // one fails.
            RxJavaPlugins.reset();
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Chooser → phone form: dial code from the picker (searched), number, terms, submit, reCAPTCHA → SMS code screen. */
    private PhoneVerifyFragment submitNumber(EnrolmentActivity enrol, String number) {
        enrol.findViewById(R.id.enrol_select_add_account).performClick();
        idle();
        PhoneFragment phone = (PhoneFragment) current(enrol);
        phone.dialCodeView.performClick();
        Intent pickIntent = shadowOf(enrol).getNextStartedActivityForResult().intent;
        CountryCodesActivity picker = open(CountryCodesActivity.class, pickIntent);
        idle();
        ListView list = picker.findViewById(R.id.country_codes_listview);
        int all = list.getAdapter().getCount();
        ((SearchView) picker.findViewById(R.id.country_codes_search_view)).setQuery("switz", false);
        // Typing into the search box filters the list down to a single entry. all > 1 confirms the
        // filter actually narrowed it.
        await(() -> list.getAdapter().getCount() == 1);
        assertTrue(all > 1);
        // Clicking row 0 picks the country; the picker's result is then handed back to enrol by
        // hand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(enrol).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+41", phone.dialCodeView.getText().toString());

        phone.newPhoneView.setText(number);
        // Submit stays disabled until the terms are accepted, even with a number filled in.
        assertFalse(phone.submitButton.isEnabled());
        phone.acceptTos.performClick();
        assertTrue(phone.submitButton.isEnabled());
        // Play services answer the reCAPTCHA check, asked with the site key that remote config gave, with a token
        phone.submitButton.performClick();
        await(() -> current(enrol) instanceof PhoneVerifyFragment);
        // The regex keeps only the recaptcha_token value from the JSON body of the last
        // inapp/enroll request.
        assertEquals("token-for-stand-in-recaptcha-site-key",
                last("inapp/enroll").body.replaceAll(".*\"recaptcha_token\":\"([^\"]*)\".*", "$1"));
        return (PhoneVerifyFragment) current(enrol);
    }

    private void answerAttention(EnrolmentActivity enrol, int button) {
        // The attention modal is started after verification finishes, not at once, so this waits
        // until a started activity is queued.
        await(() -> shadowOf(enrol).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(enrol).getNextStartedActivityForResult().intent;
        assertEquals(AttentionModalActivity.class.getName(), intent.getComponent().getClassName());
        AttentionModalActivity modal = open(AttentionModalActivity.class, intent);
        modal.findViewById(button).performClick();
        // The modal's result, handed back to enrol, decides whether enrolment aborts or goes on.
        shadowOf(enrol).receiveResult(intent, shadowOf(modal).getResultCode(), shadowOf(modal).getResultIntent());
    }

    /**
     * Returns the paths of requests from index from onward with the shared PREFIX removed, so
     * PREFIX + "multi_enroll" becomes "multi_enroll".
     */
    private static List<String> paths(int from) {
        List<StandInServer.Received> all = server.requests();
        return all.subList(from, all.size()).stream().map(r -> r.path.substring(StandInServer.PREFIX.length()))
                .collect(Collectors.toList());
    }
}
