/*
 * Clickable text span that, when tapped, shows an alert titled with the app name that explains
 * recovery codes, closed through BaseActivity's dismissDialog.
 */
package app.ui.recovery;

import android.text.style.ClickableSpan;
import android.view.View;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.ui.modal.SuccessModalRecoveryCodeActivity;
import com.alrenix.mobileapp.R;

/**
 * ClickableSpan that handles recovery code link click
 */
public class RecoveryCodeSpan extends ClickableSpan {

    /**
     * The alert is shown through this activity, so the span is tied to that screen.
     */
    public final SuccessModalRecoveryCodeActivity activity;

    public RecoveryCodeSpan(SuccessModalRecoveryCodeActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View widget) {
        activity.showAlert(R.string.app_name, activity.getString(R.string.recovery_code_info),
                BaseActivity::dismissDialog);
    }
}
