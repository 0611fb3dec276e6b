/*
 * Binds EnrolmentSelectFragment's five views by id and connects its two buttons to the host's
 * listener callbacks. Each button is looked up once as a plain View, so a click listener can be
 * attached. It is then cast to MaterialButton for the field. Clicks pass through ButterKnife's
 * debouncing listener.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class EnrolmentSelectFragment_ViewBinding implements Unbinder {

    public EnrolmentSelectFragment_ViewBinding(final EnrolmentSelectFragment target, View source) {
        // Reused for both buttons; each is first fetched untyped so the same object can take a
        // click listener after being cast into its field.
        View view;
        target.enrolSelectTitle = Utils.findRequiredViewAsType(source, R.id.enrol_select_title,
                "field 'enrolSelectTitle'", TextView.class);
        target.enrolSelectQrCode = Utils.findRequiredViewAsType(source, R.id.enrol_select_qr_code,
                "field 'enrolSelectQrCode'", TextView.class);
        // findRequiredView throws if the id is missing; castView then throws if the view is not a
        // MaterialButton.
        view = Utils.findRequiredView(source, R.id.enrol_select_scan_qr,
                "field 'enrolSelectQrCodeButton' and method 'scanQr'");
        target.enrolSelectQrCodeButton = Utils.castView(view, R.id.enrol_select_scan_qr,
                "field 'enrolSelectQrCodeButton'", MaterialButton.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // The listener is read at click time, not bind time, so a fragment detached after
                // binding ignores the click.
                EnrolmentSelectFragment.EnrolmentSelectListener listener = target.listener;
                if (listener != null) {
                    listener.scanQr();
                }
            }
        });
        target.enrolSelectNoQrCode = Utils.findRequiredViewAsType(source, R.id.enrol_select_no_qr_code,
                "field 'enrolSelectNoQrCode'", TextView.class);
        view = Utils.findRequiredView(source, R.id.enrol_select_add_account,
                "field 'enrolSelectAddAccountButton' and method 'addAccount'");
        target.enrolSelectAddAccountButton =
                Utils.castView(view, R.id.enrol_select_add_account, "field 'enrolSelectAddAccountButton'",
                        MaterialButton.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // Same null check as the scan button: a click after onDetach has cleared the
                // listener does nothing.
                EnrolmentSelectFragment.EnrolmentSelectListener listener = target.listener;
                if (listener != null) {
                    listener.addAccount();
                }
            }
        });
    }

    @Override
    public void unbind() {
    }
}
