/*
 * Collects a phone number and enrols it with the server. A dial code comes back from
 * CountryCodesActivity under request 1013, and submit stays disabled until the terms box is
 * ticked. Submitting runs a SafetyNet reCAPTCHA check; the listeners built with this fragment
 * receive its outcome. submitPhone locks the input, shows a progress dialog and posts the number,
 * language and token. Success hands a UserPhone to the host's onPhoneEnrolled; failures go to
 * handleEnrolmentError, which shows a message or finishes the activity with result 1006.
 * enrolmentInProgress, progressDialog and enrolment hold the state of one pending request.
 */
package com.alrenix.mobileapp.ui.enrolment;

import net.api.ApiProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.core.AppUtils;
import app.core.DeviceKeys;
import app.core.Preferences;
import app.core.SafeProgressDialog;
import app.ui.base.ActionBarFragment;
import app.ui.base.BaseActivity;
import app.ui.enrolment.PhoneEnrolmentFailureListener;
import app.ui.enrolment.PhoneEnrolmentSuccessListener;
import app.ui.enrolment.PrivacySpan;
import app.ui.enrolment.TermsSpan;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import com.alrenix.mobileapp.model.ResponseApiError;
import com.alrenix.mobileapp.model.ResponseInAppEnroll;
import com.alrenix.mobileapp.model.UserPhone;
import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

public class PhoneFragment extends ActionBarFragment {

    public static final String TAG = PhoneFragment.class.getSimpleName();

    @BindView(R.id.enrol_phone_title)
    public TextView enrolPhoneTitle;
    @BindView(R.id.enrol_phone_subtitle)
    public TextView enrolPhoneSubtitle;
    @BindView(R.id.enrol_phone_country_label)
    public TextView enrolPhoneCountryLabel;
    @BindView(R.id.enrol_phone_dial_code)
    public AppCompatEditText dialCodeView;
    @BindView(R.id.enrol_phone_mobile_label)
    public TextView enrolPhoneMobileLabel;
    @BindView(R.id.enrol_phone_number)
    public AppCompatEditText newPhoneView;
    @BindView(R.id.enrol_phone_accept_tos)
    public AppCompatCheckBox acceptTos;
    @BindView(R.id.enrol_phone_accept_tos_text)
    public AppCompatTextView acceptTosText;
    @BindView(R.id.enrol_phone_submit)
    public MaterialButton submitButton;

    public PhoneListener listener;
    /**
     * Set when a request starts and cleared only in resetPhoneInput, so another submitPhone call
     * while a request is pending does nothing.
     */
    public boolean enrolmentInProgress;
    /**
     * Created in submitPhone only when null, and nulled on pause or reset, so each later
     * submission builds a new dialog.
     */
    public SafeProgressDialog progressDialog;
    /**
     * The pending enrolment call; only the latest subscription is kept.
     */
    public Disposable enrolment;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending enrolment request must not call back into a fragment that is gone.
        if (enrolment != null) {
            enrolment.dispose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The request keeps running after a pause. resetPhoneInput checks for a null dialog, so a
        // later success or error still completes.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // The host must implement PhoneListener, or attaching throws; the success callback calls
        // it without a null check.
        if (ctx instanceof PhoneListener) {
            listener = (PhoneListener) ctx;
        }
        else {
            throw new RuntimeException(ctx.toString() + " must implement PhoneListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1013 is the request code used when the dial code field is tapped. With RESULT_OK the
        // picker always supplies an intent carrying "country_code".
        if (requestCode == 1013 && resultCode == Activity.RESULT_OK) {
            // country dial code
            String dialCode = data.getStringExtra("country_code");
            dialCodeView.setText(dialCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        enrolPhoneTitle.setTypeface(DeviceKeys.getPrimaryTypeface(getContext()));
        enrolPhoneSubtitle.setTypeface(DeviceKeys.getSecondaryTypeface(getContext()));
        enrolPhoneCountryLabel.setTypeface(DeviceKeys.getSecondaryTypeface(getContext()));
        dialCodeView.setTypeface(DeviceKeys.getPrimaryTypeface(getContext()));
        // Tapping the dial code field opens the country picker instead of editing the field.
        dialCodeView.setOnClickListener(v -> startActivityForResult(CountryCodesActivity.createIntent(getContext()), 1013));
        enrolPhoneMobileLabel.setTypeface(DeviceKeys.getSecondaryTypeface(getContext()));
        newPhoneView.setTypeface(DeviceKeys.getPrimaryTypeface(getContext()));
        // Consumes only the Done action, hiding the keyboard; other actions return false and keep
        // their default handling.
        newPhoneView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtils.hideKeyboard(v);
                return true;
            }
            return false;
        });
        // Submit is enabled exactly while the terms box is ticked.
        acceptTos.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            submitButton.setEnabled(isChecked);
        });
        String fullText = getString(R.string.activate_phone_tos);
        SpannableString spannableString = new SpannableString(fullText);

        TermsSpan termsSpan = new TermsSpan(this);
        // Each clickable phrase must occur inside activate_phone_tos in every translation. If it
        // does not, indexOf gives -1 and setSpan throws. Spans cover only the first occurrence.
        int start = fullText.indexOf(getString(R.string.activate_phone_clickable_tos));
        spannableString.setSpan(termsSpan, start, start + getString(R.string.activate_phone_clickable_tos).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        PrivacySpan privacySpan = new PrivacySpan(this);
        start = fullText.indexOf(getString(R.string.activate_phone_clickable_ps));
        spannableString.setSpan(privacySpan, start, start + getString(R.string.activate_phone_clickable_ps).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        acceptTosText.setTypeface(DeviceKeys.getSecondaryTypeface(getContext()));
        acceptTosText.setText(spannableString);
        // LinkMovementMethod routes taps on the text to its spans, so the terms and privacy
        // phrases respond to clicks.
        acceptTosText.setMovementMethod(LinkMovementMethod.getInstance());

        // Matches the button to the checkbox's current state, since the change listener fires only
        // on later changes.
        submitButton.setEnabled(acceptTos.isChecked());
        submitButton.setTypeface(DeviceKeys.getPrimaryTypeface(getContext()));
    }

    /**
     * Starts the reCAPTCHA check with the site key stored from remote config; its token goes to
     * submitPhone.
     */
    @OnClick(R.id.enrol_phone_submit)
    public void submit() {
        String siteKey = Preferences.getString(getContext(), "recaptcha_api_site_key");
        // The listeners are registered with the activity, so the Tasks API removes them when the
        // activity stops.
        SafetyNet.getClient(getActivity()).verifyWithRecaptcha(siteKey)
                .addOnSuccessListener(getActivity(), new PhoneEnrolmentSuccessListener(this))
                .addOnFailureListener(getActivity(), new PhoneEnrolmentFailureListener(this));
    }

    public void submitPhone(String phone, SafetyNetApi.RecaptchaTokenResponse tokenData) {
        String recaptchaToken = tokenData.getTokenResult();
        // An empty token shows the server-error message and sends nothing. The guard and input are
        // left untouched.
        if (TextUtils.isEmpty(recaptchaToken)) {
            showError(R.string.app_name, getString(R.string.error_enrolment_server_error));
            return;
        }
        if (!enrolmentInProgress) {
            // first guard the flow
            enrolmentInProgress = true;

            // The number field is locked for the whole request and unlocked again only by
            // resetPhoneInput.
            AppUtils.hideKeyboard(newPhoneView);
            newPhoneView.setEnabled(false);
            newPhoneView.setFocusable(false);
            newPhoneView.setFocusableInTouchMode(false);

            if (progressDialog == null) {
                progressDialog = new SafeProgressDialog(getContext(),
                        R.style.FtAppTheme_Dialog_Alert);

                progressDialog.setTitle(R.string.app_name);
                progressDialog.setMessage(getString(R.string.alert_msg_user_enrolment_in_progress));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();

            // The language comes from a string resource, so the server receives the code for the
            // app's current locale.
            String lang = ((BaseActivity) getActivity()).getString(R.string.language_code);
            Map<String, Object> map = new HashMap<>();
            map.put("msisdn", phone);
            map.put("lang", lang);
            map.put("recaptcha_token", recaptchaToken);
            // The call runs on the io scheduler and delivers its result on the main thread, so
            // both callbacks can touch views directly.
            enrolment = ApiProvider.instance.getService().inAppEnroll(map, ApiProvider.instance.baseUrlHeaders("https://api.service.example"))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            (ResponseInAppEnroll response) -> {
                                // The UserPhone combines the entered number, the language sent and
                                // the server's in-app token; the verify step receives it from the
                                // host.
                                UserPhone userPhone = new UserPhone();
                                userPhone.msisdn = phone;
                                userPhone.lang = lang;
                                userPhone.inAppToken = response.getInappToken();

                                // The guard, dialog and field are reset before the host swaps
                                // fragments, so the screen is usable again if the user comes back.
                                resetPhoneInput();

                                listener.onPhoneEnrolled(userPhone);
                            },
                            this::handleEnrolmentError
                    );
        }
    }

    /**
     * Undoes everything submitPhone set up. It runs on both success and error, so a finished
     * request never leaves the input locked.
     */
    public void resetPhoneInput() {
        enrolmentInProgress = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        newPhoneView.setEnabled(true);
        newPhoneView.setFocusable(true);
        newPhoneView.setFocusableInTouchMode(true);
    }

    /**
     * Resets the input first, then picks one outcome. An HTTP error whose body carries the
     * blacklisted country code shows that message and stops. A 403 otherwise finishes the host
     * with result 1006. An unknown host shows the network message, and anything else shows the
     * invalid-number message. For example, an HTTP 500 with no usable body ends up showing the
     * invalid-number message.
     */
    public void handleEnrolmentError(Throwable t) {
        resetPhoneInput();

        // handle errors
        int httpStatus = 0;
        if (t instanceof HttpException) {
            httpStatus = ((HttpException) t).code();

            ResponseApiError error = null;
            try {
                // A body that cannot be read is reported to Crashlytics and treated as having no
                // error code.
                error = ResponseApiError.fromHttpException((HttpException) t);
            }
            catch (IOException e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (error != null) {

                if (error.getCode() == ResponseApiError.CODE_COUNTRY_CODE_BLACKLISTED) {
                    showError(R.string.app_name, getString(R.string.error_enrolment_country_code_blacklisted));
                    return;
                }
            }
        }
        if (httpStatus == 403) {
            // Acts only while attached and with a live activity, so a response arriving after the
            // fragment left does nothing.
            if (isAdded() && httpStatus == 403) {
                Intent data = new Intent();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setResult(1006, data);
                    activity.finish();
                }
            }
        }
        else if (t instanceof UnknownHostException) {
            showError(R.string.app_name, getString(R.string.error_enrolment_network));
        }
        else {
            showError(R.string.app_name, getString(R.string.error_invalid_phone));
        }
    }

    /**
     * Implemented by the host, which receives the enrolled phone and moves on to verification.
     */
    public interface PhoneListener {

        void onPhoneEnrolled(UserPhone userPhone);
    }
}
