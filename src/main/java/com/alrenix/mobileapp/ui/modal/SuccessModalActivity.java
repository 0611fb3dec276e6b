/*
 * Shows a success screen whose continue button finishes the activity. When started with the
 * reload-service-logo flag set, it finishes in onCreate before any layout is set, so nothing is
 * shown.
 */
package com.alrenix.mobileapp.ui.modal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.ui.base.BaseActivity;
import app.core.DeviceKeys;

import com.alrenix.mobileapp.model.Account;
import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class SuccessModalActivity extends BaseActivity {
    private final static String SUCCESS_ACCOUNT = "success_account";
    private final static String RELOAD_SERVICE_LOGO = "reload_service_logo";

    public static Intent createIntent(final Context context,
                                      final Account account,
                                      final boolean reloadServiceLogo) {
        Intent intent = new Intent(context, SuccessModalActivity.class);
        intent.putExtra(SUCCESS_ACCOUNT, account);
        intent.putExtra(RELOAD_SERVICE_LOGO, reloadServiceLogo);
        return intent;
    }

    @BindView(R.id.modal_success_continue)
    public MaterialButton dismissButton;

    @OnClick(R.id.modal_success_continue)
    void onContinueClick() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as false, which shows the screen.
        final boolean reloadServiceLogo = getIntent().getBooleanExtra(RELOAD_SERVICE_LOGO, false);

        // Returns before setContentView and ButterKnife.bind, so dismissButton is never bound on
        // this path and nothing below may run.
        if (reloadServiceLogo) {
            this.finish();
            return;
        }

        setContentView(R.layout.activity_modal_success);
        ButterKnife.bind(this);

        // no toolbar for this activity

        dismissButton.setTypeface(DeviceKeys.getDefaultTypeface(this));
    }
}
