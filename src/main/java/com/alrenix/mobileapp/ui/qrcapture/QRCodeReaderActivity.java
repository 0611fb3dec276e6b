/*
 * Hosts the QR reader screen and turns the fragment's callbacks into an activity result. A scanned
 * activation code comes back with result code 1000. A session lookup outcome comes back with
 * result code 1001, carrying the account and a success flag, and the screen then closes.
 */
package com.alrenix.mobileapp.ui.qrcapture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.R;

public class QRCodeReaderActivity extends BaseActivity implements QrCodeReaderFragment.QRCodeResultListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, QRCodeReaderActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        setupToolbar();

        // Relies on setupToolbar having installed a support action bar; the up button shows a
        // close icon in place of a title.
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_close);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivationCode(String activationCode) {
        Intent intent = new Intent();
        intent.putExtra("activation_code", activationCode);
        setResult(1000, intent);
        finish();
    }

    @Override
    public void onResult(boolean success, Account account) {
        // A null account sets no result and leaves the screen open.
        if (account == null) return;
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("success", success);
        setResult(1001, intent);
        finish();
    }
}
