package com.alrenix.mobileapp.ui.enrolment;

import android.view.View;
import android.widget.TextView;

import b.b.b_2;
import b.b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

/**
 * Binds the five views and wires the two buttons to scanQr and addAccount on the fragment's
 * listener.
 */
public class EnrolmentSelectFragment_ViewBinding implements Unbinder {

    public EnrolmentSelectFragment_ViewBinding(final EnrolmentSelectFragment target, View source) {
        View view;
        target.enrolSelecTitle = c_2.b(source, R.id.enrol_select_title,
                "field 'enrolSelecTitle'", TextView.class);
        target.enrolSelectQrCode = c_2.b(source, R.id.enrol_select_qr_code,
                "field 'enrolSelectQrCode'", TextView.class);
        view = c_2.a(source, R.id.enrol_select_scan_qr,
                "field 'enrolSelectQrCodeButton' and method 'scanQr'");
        target.enrolSelectQrCodeButton = c_2.a(view, R.id.enrol_select_scan_qr,
                "field 'enrolSelectQrCodeButton'", MaterialButton.class);
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                // The listener is read at click time, not at bind time, so one set or cleared
                // later still applies. When it is null the click is dropped.
                EnrolmentSelectFragment.EnrolmentSelectListener listener = target.listener;
                if (listener != null) {
                    listener.scanQr();
                }
            }
        });
        target.enrolSelectNoQrCode = c_2.b(source, R.id.enrol_select_no_qr_code,
                "field 'enrolSelectNoQrCode'", TextView.class);
        view = c_2.a(source, R.id.enrol_select_add_account,
                "field 'enrolSelectAddAccountButton' and method 'addAccount'");
        target.enrolSelectAddAccountButton =
                c_2.a(view, R.id.enrol_select_add_account, "field 'enrolSelectAddAccountButton'",
                        MaterialButton.class);
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                EnrolmentSelectFragment.EnrolmentSelectListener listener = target.listener;
                if (listener != null) {
                    listener.addAccount();
                }
            }
        });
    }

    /**
     * Does nothing: click listeners stay attached and the fields stay filled.
     */
    @Override
    public void unbind() {
    }
}
