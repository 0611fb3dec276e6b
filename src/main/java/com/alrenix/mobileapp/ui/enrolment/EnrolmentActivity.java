/*
 * Hosts the enrolment flow, swapping fragments in one container as each fragment reports back
 * through its listener interface. The flow starts at the selection fragment. "Add account" leads
 * to phone entry, and a successful phone enrolment leads to verification. A rejected verification
 * goes to the scan-info screen, and a cancelled one goes back to selection. Both QR paths finish
 * with result 1004, and a received recovery code finishes with RESULT_OK.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.model.UserPhone;
import com.alrenix.mobileapp.R;

public class EnrolmentActivity extends BaseActivity
        implements
        EnrolmentSelectFragment.EnrolmentSelectListener,
        ScanInfoFragment.ScanInfoListener,
        PhoneFragment.PhoneListener,
        PhoneVerifyFragment.PhoneVerifyListener {

    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, EnrolmentActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enrolment);

        setupToolbar();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // add initial fragment
        addFragment(R.id.fragment_container, new EnrolmentSelectFragment());
    }

    @Override
    public void scanQr() {
        // Both QR paths finish with result code 1004 and an empty intent, so the caller can tell
        // this outcome apart only by that code.
        setResult(1004, new Intent());
        finish();
    }

    @Override
    public void onScanContinue() {
        setResult(1004, new Intent());
        finish();
    }

    @Override
    public void addAccount() {
        // Chosen from the selection screen; phone entry replaces it with an animation.
        replaceWithAnimation(R.id.fragment_container, new PhoneFragment());
    }

    @Override
    public void onPhoneEnrolled(UserPhone userPhone) {
        // The UserPhone carries the number, language and in-app token from the enrolment response
        // into the verify screen.
        replaceWithAnimation(R.id.fragment_container, PhoneVerifyFragment.newInstance(userPhone));
    }

    @Override
    public void onVerifyRejected() {
        replaceFragment(R.id.fragment_container, new ScanInfoFragment(), true);
    }

    @Override
    public void onVerifyCancelled() {
        replaceFragment(R.id.fragment_container, new EnrolmentSelectFragment(), true);
    }

    @Override
    public void onRecoveryCodeReceived(String rCode) {
        // return the code and finish
        Intent intent = new Intent();
        // The caller reads the code from the "recovery_code" extra under RESULT_OK.
        intent.putExtra("recovery_code", rCode);
        setResult(RESULT_OK, intent);
        finish();
    }
}
