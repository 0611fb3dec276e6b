/*
 * Handles a failed enrolment task from Play services. Each failure is reported to Crashlytics with
 * the device id and status, and most failures also show a generic server-error alert through the
 * fragment.
 */
package app.ui.enrolment;

import androidx.annotation.NonNull;

import app.device.AppState;

import com.alrenix.mobileapp.ui.enrolment.PhoneFragment;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrenix.mobileapp.R;

public class PhoneEnrolmentFailureListener implements OnFailureListener {

    public final PhoneFragment fragment;

    public PhoneEnrolmentFailureListener(PhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        if (exception instanceof ApiException) {
            int statusCode = ((ApiException) exception).getStatusCode();
            // A NETWORK_ERROR status shows no alert but is still reported below; any other status
            // shows the generic server error.
            if (statusCode == CommonStatusCodes.NETWORK_ERROR)
                String.valueOf(CommonStatusCodes.getStatusCodeString(statusCode));
            else
            {
                fragment.showError(R.string.app_name, fragment.getString(R.string.error_enrolment_server_error));
            }
            FirebaseCrashlytics.getInstance().setCustomKey("device_udid", AppState.deviceUdid);
            FirebaseCrashlytics.getInstance().setCustomKey("status_code", Integer.toString((statusCode)));
            FirebaseCrashlytics.getInstance().setCustomKey("status_message", (CommonStatusCodes.getStatusCodeString(statusCode)));
            // A new fixed exception is recorded, not the original, so the failure details are kept
            // only in the custom keys set above.
            FirebaseCrashlytics.getInstance().recordException(new Exception("reCAPTCHA Error Detected"));
        } else
        {
            fragment.showError(R.string.app_name, fragment.getString(R.string.error_enrolment_server_error));
            FirebaseCrashlytics.getInstance().setCustomKey("device_udid", AppState.deviceUdid);
            // A null message is stored as an empty string, so the status_message key is set in
            // every case.
            FirebaseCrashlytics.getInstance().setCustomKey("status_message",  exception.getMessage() == null?"":((exception.getMessage())));
            FirebaseCrashlytics.getInstance().recordException(new Exception("reCAPTCHA Error Detected"));
        }

    }
}
