/*
 * A Robolectric shadow that makes SafetyNetClient's reCAPTCHA call complete at once with a token
 * built from the site key, such as "token-for-abc" for key "abc". The package-visible static
 * answer builds the response, so code in this package can produce one with any token.
 */
package com.alrenix.mobileapp;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's Play services answering a reCAPTCHA check: a token made for the site key that the app asks with. */
@Implements(SafetyNetClient.class)
public class RecaptchaShadow {

    @Implementation
    protected Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(answer("token-for-" + siteKey));
    }

    static SafetyNetApi.RecaptchaTokenResponse answer(String token) {
        SafetyNetApi.RecaptchaTokenResponse response = new SafetyNetApi.RecaptchaTokenResponse();
        // The result is an anonymous RecaptchaTokenResult whose status is always success, so
        // callers never see a failed check.
        response.setResult(new SafetyNetApi.RecaptchaTokenResult() {
            @Override
            public String getTokenResult() {
                return token;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return response;
    }
}
