package app.ui.enrolment;

import com.alrenix.mobileapp.ui.enrolment.PhoneFragment;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Success path of the reCAPTCHA check of phone enrolment: submits the dial code and number with
 * the token.
 */
public class PhoneEnrolmentSuccessListener implements OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> {

    public final PhoneFragment fragment;

    public PhoneEnrolmentSuccessListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
        String phone = String.valueOf(fragment.dialCodeView.getText()) + fragment.newPhoneView.getText();
        fragment.submitPhone(phone, response);
    }
}
