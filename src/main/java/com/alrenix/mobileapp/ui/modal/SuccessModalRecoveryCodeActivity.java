/*
 * Shows a recovery code after decrypting it with the private key of AppState's RSA key pair. The
 * code sits below a bold title whose last character carries an info icon and a RecoveryCodeSpan.
 * createIntent supplies the encrypted code as an extra, and continue only finishes the activity.
 */
package com.alrenix.mobileapp.ui.modal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.device.AppState;
import app.crypto.CryptoHelper;
import app.ui.base.BaseActivity;
import app.ui.recovery.RecoveryCodeSpan;
import app.core.DeviceKeys;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class SuccessModalRecoveryCodeActivity extends BaseActivity {
    private final static String RECOVERY_CODE = "recovery_code";

    public static Intent createIntent(final Context context,
                                      final String recoveryCode) {
        Intent intent = new Intent(context, SuccessModalRecoveryCodeActivity.class);
        intent.putExtra(RECOVERY_CODE, recoveryCode);
        return intent;
    }

    @BindView(R.id.modal_success_continue)
    public MaterialButton dismissButton;
    @BindView(R.id.status_recovery_code)
    public TextView recoveryCodeView;
    @BindView(R.id.status_recovery_code_title)
    public TextView recoveryCodeTitleView;

    @OnClick(R.id.modal_success_continue)
    void onContinueClick() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_success_recovery_code);
        ButterKnife.bind(this);

        // no toolbar for this activity

        SpannableString ss = new SpannableString(getString(R.string.recovery_code));

        // Sizes the icon to one line of the title; a line height of 48 px gives 48×48 bounds.
        int size = recoveryCodeTitleView.getLineHeight();
        Drawable d = getResources().getDrawable(R.drawable.icn_info_code);
        // mutate gives this drawable its own state, so changing it doesn't affect other drawables
        // loaded from the same resource.
        d.mutate();
        d.setBounds(0, 0, size, size);
        ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        // Both spans cover only the last character, from length-1 to length, so the title string
        // must be at least one character long; the icon is drawn in place of that character.
        ss.setSpan(imageSpan, ss.length() - 1, ss.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ss.setSpan(new RecoveryCodeSpan(this), ss.length() - 1, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        recoveryCodeTitleView.setText(ss);
        recoveryCodeTitleView.setTypeface(DeviceKeys.getBoldTypeface(this));
        // A transparent highlight hides the colored background the TextView would otherwise draw
        // over a tapped span.
        recoveryCodeTitleView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod lets the TextView pass taps to clickable spans; without it, spans in
        // the title get no clicks.
        recoveryCodeTitleView.setMovementMethod(LinkMovementMethod.getInstance());

        final String recoveryCode = getIntent().getStringExtra(RECOVERY_CODE);
        // Stays empty when the envelope can't be decrypted; the envelope is no code to show.
        String plainRecoveryCode = null;
        try {
            // Needs AppState.rsaKeyPair to be set. Any exception is caught and printed, so the
            // activity still opens.
            plainRecoveryCode = CryptoHelper.decryptEnvelope(recoveryCode, AppState.rsaKeyPair.getPrivate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        recoveryCodeView.setText(plainRecoveryCode);
        recoveryCodeView.setTypeface(DeviceKeys.getDefaultTypeface(this));
        dismissButton.setTypeface(DeviceKeys.getDefaultTypeface(this));
    }
}
