/*
 * Shows a login result screen built from intent extras: a title, plus a success flag that colors
 * the header green with a success icon or purple with a failure icon. Dismissing by button or by
 * back returns the same result code, 9055, with the from_mobile_auth_uri flag copied from the
 * incoming intent, so the caller sees both the same way.
 */
package com.alrenix.mobileapp.ui.modal;

import androidx.appcompat.app.ActionBar;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.R;

public class LoginStatusModalActivity extends BaseActivity {
    public boolean success;
    public String title;
    public Account account;
    public boolean fromMobileAuthUri;

    @BindView(R.id.modal_status_top_layout)
    public FrameLayout statusTopLayout;
    @BindView(R.id.modal_status_image)
    public ImageView statusImage;
    @BindView(R.id.modal_status_title)
    public TextView statusTitle;

    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.modal_status_dismiss)
    void onDismissClick() {
        final Intent intent = new Intent();
        intent.putExtra("from_mobile_auth_uri", fromMobileAuthUri);
        // The result matches onBackPressed exactly, so the caller handles both exits with one
        // code.
        setResult(9055, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent();
        intent.putExtra("from_mobile_auth_uri", fromMobileAuthUri);
        setResult(9055, intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_login_status);
        ButterKnife.bind(this);

        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        // Assumes setupToolbar installed an action bar; getSupportActionBar would otherwise return
        // null here.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        final Intent intent = getIntent();
        // A missing modal_success extra counts as success, and a missing from_mobile_auth_uri
        // extra counts as false.
        this.success = intent.getBooleanExtra("modal_success", true);
        this.title = intent.getStringExtra("modal_title");
        this.account = intent.getParcelableExtra("modal_account");
        this.fromMobileAuthUri = intent.getBooleanExtra("from_mobile_auth_uri", false);

        statusTitle.setText(this.title);

        final Resources resources = getResources();
        if (this.success) {
            statusTopLayout.setBackgroundColor(resources.getColor(R.color.ftGreen));
            statusImage.setImageResource(R.drawable.icn_success);
        } else {
            statusTopLayout.setBackgroundColor(resources.getColor(R.color.ftPurple));
            statusImage.setImageResource(R.drawable.icn_failure);
        }
    }
}
