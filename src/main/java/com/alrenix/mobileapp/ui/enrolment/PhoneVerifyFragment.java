/*
 * Drives the in-app part of phone enrolment once the SMS code is typed: onSubmit posts the code, a
 * success leads to checkProfile, whose proceed answer or an OK from the attention modal leads to
 * fetchActivationCode, then enrolActivationCode, then fetchRecoveryCode. Each in-app call sends
 * the in-app token carried by the UserPhone argument to BASE_URL, while the enrolment calls go to
 * the server named in the activation code. Requests run on the io scheduler and their callbacks on
 * the main thread. Every outcome reaches the host through PhoneVerifyListener, or by finishing the
 * host with result 1005.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import app.core.DeepLinkData;
import app.core.Preferences;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.device.AppState;
import app.device.PinConfig;
import app.device2.TokenDeviceInfo;
import app.ui.base.ActionBarFragment;
import app.ui.enrolment.SubmitWatcher;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.mobileapp.model.ResponseApiError;
import com.alrenix.mobileapp.model.ResponseInAppActivationCode;
import com.alrenix.mobileapp.model.ResponseInAppProfileStatus;
import com.alrenix.mobileapp.model.ResponseInAppRecoveryCode;
import com.alrenix.mobileapp.model.UserPhone;
import com.alrenix.mobileapp.net.api.FTAPIService;
import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;
import com.alrenix.mobileapp.ui.modal.AttentionModalActivity;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrenix.mobileapp.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.api.ApiProvider;

import retrofit2.HttpException;

/**
 * Second step of phone enrolment: the SMS code is verified for the in-app token, the profile is
 * checked (a warning asks the user first), and the account is enrolled with the activation code
 * the server then issues. The recovery code, or "n/a" / "error", goes to the host.
 */
public class PhoneVerifyFragment extends ActionBarFragment {

    /**
     * Fixed in-app host passed through baseUrlHeaders on every in-app call.
     */
    public static final String BASE_URL = "https://api.service.example";

    public AppCompatEditText codeView;
    public MaterialButton submitButton;

    /**
     * Set in onAttach, so it is non-null for every later callback.
     */
    public PhoneVerifyListener listener;
    /**
     * Read from the arguments in onViewCreated; onSubmit stores the typed code on it, and its
     * inAppToken authorizes each in-app call.
     */
    public UserPhone userPhone;
    /**
     * Set before the verify request and cleared only in handleVerifyError, so after a successful
     * verify it stays true and further submits do nothing for the rest of the flow.
     */
    public boolean verifyInProgress;

    /**
     * The UserPhone travels in the argument bundle, which the fragment keeps when it is
     * re-created.
     */
    public static PhoneVerifyFragment newInstance(UserPhone userPhone) {
        PhoneVerifyFragment fragment = new PhoneVerifyFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("user_phone", userPhone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // Throwing here means a wrong host fails at attach time instead of at the first listener
        // call.
        if (ctx instanceof PhoneVerifyListener) {
            listener = (PhoneVerifyListener) ctx;
        }
        else {
            throw new RuntimeException(ctx.toString() + " must implement PhoneVerifyListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_verify, container, false);
        codeView = view.findViewById(R.id.phone_verify_code);
        submitButton = view.findViewById(R.id.phone_verify_submit);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires the fragment to have been made with newInstance; otherwise getArguments() is
        // null and this line throws.
        userPhone = getArguments().getParcelable("user_phone");
        codeView.addTextChangedListener(new SubmitWatcher(this));
        submitButton.setOnClickListener(v -> onSubmit());
    }

    /**
     * Sends the typed code; repeated calls do nothing until a rejected code clears the flag.
     */
    public void onSubmit() {
        if (verifyInProgress) {
            return;
        }
        verifyInProgress = true;

        userPhone.code = String.valueOf(codeView.getText());
        // The verify body holds msisdn, lang and the typed code; the in-app token goes as a
        // separate argument.
        Map<String, Object> body = new HashMap<>();
        body.put("msisdn", userPhone.msisdn);
        body.put("lang", userPhone.lang);
        body.put("code", userPhone.code);
        // subscribeOn applies to the whole chain wherever it sits, so the request runs off the
        // main thread and observeOn returns its result there; the response body is ignored and
        // success alone moves on to checkProfile.
        ApiProvider.instance.getService().inAppVerify(body, userPhone.inAppToken, ApiProvider.instance.baseUrlHeaders(BASE_URL))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(responseBody -> checkProfile(), this::handleVerifyError);
    }

    /**
     * A final rejection (CODE_GONE_FINAL) ends phone enrolment; any other error lets the user
     * type the code again.
     */
    public void handleVerifyError(Throwable t) throws Exception {
        // Cleared first so that every error path allows another submit.
        verifyInProgress = false;
        ResponseApiError error = null;
        if (t instanceof HttpException) {
            // Only HTTP errors carry a server error code; network or parse failures fall through
            // to the retry message below.
            error = ResponseApiError.fromHttpException((HttpException) t);
        }
        if (error != null && error.getCode() == ResponseApiError.CODE_GONE_FINAL) {
            listener.onVerifyRejected();
            return;
        }
        showError(R.string.app_name, getString(R.string.phone_verify_error_code));
    }

    public void checkProfile() {
        ApiProvider.instance.getService().inAppProfile(userPhone.inAppToken, ApiProvider.instance.baseUrlHeaders(BASE_URL))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    ResponseInAppProfileStatus status = response.body();
                    // Proceed goes straight to the activation code, warn opens the attention modal
                    // under request code 1012, and a missing body, any other status or a failed
                    // call restarts the enrolment.
                    if (status != null && status.isProceed()) {
                        fetchActivationCode();
                    }
                    else if (status != null && status.isWarn()) {
                        startActivityForResult(AttentionModalActivity.createIntent(getContext(), userPhone.inAppToken), 1012);
                    }
                    else {
                        restartEnrolment();
                    }
                }, t -> restartEnrolment());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1012: the attention modal; proceed continues, go back aborts the in-app enrolment.
        if (requestCode == 1012) {
            // Any result other than RESULT_OK, including the user backing out of the modal, counts
            // as going back.
            if (resultCode == Activity.RESULT_OK) {
                fetchActivationCode();
            }
            else {
                // The abort is best effort: the host hears onVerifyCancelled whether the server
                // call succeeds or fails.
                ApiProvider.instance.getService().inAppAbort(userPhone.inAppToken, ApiProvider.instance.baseUrlHeaders(BASE_URL))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(response -> listener.onVerifyCancelled(), t -> listener.onVerifyCancelled());
            }
        }
    }

    public void fetchActivationCode() {
        ApiProvider.instance.getService().inAppActivationCode(userPhone.inAppToken, ApiProvider.instance.baseUrlHeaders(BASE_URL))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    ResponseInAppActivationCode body = response.body();
                    // A missing or empty code is handled like a failed call, since there is
                    // nothing to enrol.
                    if (body == null || TextUtils.isEmpty(body.getActivationCode())) {
                        restartEnrolment();
                        return;
                    }
                    enrolActivationCode(body.getActivationCode());
                }, t -> restartEnrolment());
    }

    /**
     * Enrols the activation code as ListingFragment does with a scanned one (multi_enroll, then
     * mobile/totp, then the account row), then asks for the recovery code. A failure of the
     * enrolment is returned as "error".
     */
    public void enrolActivationCode(String activationCode) throws Exception {
        final Context context = getContext().getApplicationContext();
        final DeepLinkData data = DeepLinkData.parseCode(activationCode);
        final String serverUrl = "https://" + data.apiServer;
        // Built once so the same osVersion sent with the request is compared and stored after
        // enrolment.
        final TokenDeviceInfo deviceInfo = new TokenDeviceInfo(context);
        final HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("activation_code", activationCode);
        parameters.put("device_info", deviceInfo);
        parameters.put("device_status", new DeviceStatus(context));
        // May be empty; the sent_fcm_token flag below is set only when it is not.
        parameters.put("pns_token", FTFirebaseMessagingService.getFcmToken(context));
        // AppState.rsaKeyPair must already be loaded; a null pair throws here, before any request
        // is made.
        parameters.put("public_key", CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()));

        final FTAPIService api = ApiProvider.instance.getService();
        // enroll and verifyTotp run in sequence because the second needs the device_id from the
        // first; an error in either skips to the error handler, and no account row is written.
        api.enroll(parameters, ApiProvider.instance.baseUrlHeaders(serverUrl))
                .flatMap(responseEnroll -> {
                    // Device identity goes into AppState as soon as enroll answers, but into
                    // preferences only after the account row is inserted.
                    AppState.deviceUdid = responseEnroll.getDevice().getUdid();
                    AppState.deviceToken = responseEnroll.getDevice().getToken();
                    // An empty migration token leaves the earlier one in place.
                    if (!TextUtils.isEmpty(responseEnroll.getDevice().getMigrationToken())) {
                        AppState.rawDeviceToken = responseEnroll.getDevice().getMigrationToken();
                    }
                    // Preferences are written only when the release changed; e.g. last stored 12
                    // and now 13 stores 13.
                    if (!AppState.lastReportedOsVersion.equalsIgnoreCase(deviceInfo.osVersion)) {
                        AppState.lastReportedOsVersion = deviceInfo.osVersion;
                        Preferences.putString(context, "last_reported_os_version", deviceInfo.osVersion);
                    }
                    if (!TextUtils.isEmpty((String) parameters.get("pns_token"))) {
                        Preferences.putBoolean(context, "sent_fcm_token", true);
                    }

                    final Account account = responseEnroll.getAccount();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("activation_code", activationCode);
                    params.put("device_id", account.getDeviceId());
                    // Current device time in PinConfig.DATE_FORMAT with Locale.US, so digits and
                    // month names do not follow the user's locale.
                    params.put("time", new SimpleDateFormat(PinConfig.DATE_FORMAT, Locale.US).format(new Date()));
                    return api.verifyTotp(params, ApiProvider.instance.baseUrlHeaders(serverUrl))
                            .map(respVerifyTotp -> new Account(account, respVerifyTotp, serverUrl));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(enrolledAccount -> {
                    // insertOrThrow raises an SQLException when the row cannot be inserted,
                    // instead of returning -1.
                    AccountDatabase.getInstance(context).getWritableDatabase()
                            .insertOrThrow("accounts", null, enrolledAccount.toContentValues());
                    Preferences.putString(context, "device_udid", AppState.deviceUdid);
                    Preferences.saveEncryptedDeviceToken(context, AppState.deviceToken);
                    FirebaseCrashlytics.getInstance().setCustomKey("device_udid", AppState.deviceUdid);
                    // Reached only after the row and device identity are saved, so a failing
                    // recovery-code call never undoes the enrolment.
                    fetchRecoveryCode();
                }, t -> listener.onRecoveryCodeReceived("error"));
    }

    /**
     * The account is enrolled by now; without a recovery code the host is told "n/a".
     */
    public void fetchRecoveryCode() {
        ApiProvider.instance.getService().inAppRecoveryCode(userPhone.inAppToken, ApiProvider.instance.baseUrlHeaders(BASE_URL))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    ResponseInAppRecoveryCode body = response.body();
                    if (body == null || TextUtils.isEmpty(body.getRecoveryCode())) {
                        listener.onRecoveryCodeReceived("n/a");
                    }
                    else {
                        listener.onRecoveryCodeReceived(body.getRecoveryCode());
                    }
                }, t -> listener.onRecoveryCodeReceived("n/a"));
    }

    /**
     * Finishes the host with 1005, which asks the user to start the enrolment again.
     */
    public void restartEnrolment() {
        // getActivity() is null once the fragment is detached, e.g. when a late network callback
        // arrives after the user left; then nothing happens.
        Activity activity = getActivity();
        if (activity != null) {
            // The empty Intent carries no extras; the result code alone tells the caller to
            // restart.
            activity.setResult(1005, new Intent());
            activity.finish();
        }
    }

    /**
     * Must be implemented by the host activity; onAttach throws otherwise.
     */
    public interface PhoneVerifyListener {

        void onVerifyRejected();

        void onVerifyCancelled();

        void onRecoveryCodeReceived(String recoveryCode);
    }
}
