/*
 * Shows the first enrolment choice: scan a QR code or add an account. The button clicks are wired
 * in the generated binding class and go to the host through listener. onAttach requires the host
 * to implement EnrolmentSelectListener, and onDetach clears it. The binding checks listener for
 * null on each click, so clicks after detach do nothing. onViewCreated applies the app's primary
 * and secondary typefaces to the bound views.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.core.DeviceKeys;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class EnrolmentSelectFragment extends Fragment {

    @BindView(R.id.enrol_select_title)
    public TextView enrolSelectTitle;
    @BindView(R.id.enrol_select_qr_code)
    public TextView enrolSelectQrCode;
    @BindView(R.id.enrol_select_scan_qr)
    public MaterialButton enrolSelectQrCodeButton;
    @BindView(R.id.enrol_select_no_qr_code)
    public TextView enrolSelectNoQrCode;
    @BindView(R.id.enrol_select_add_account)
    public MaterialButton enrolSelectAddAccountButton;

    /**
     * Set only in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    public EnrolmentSelectListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enrolment_select, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // Fails fast during attach if the host cannot receive the button callbacks, rather than at
        // the first click.
        if (ctx instanceof EnrolmentSelectListener) {
            listener = (EnrolmentSelectListener) ctx;
        }
        else {
            throw new RuntimeException(ctx.toString() + " must implement EnrolmentSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes the binding's click handlers skip the call once the fragment has left
        // its host.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = view.getContext();

        // Headings and buttons use the primary typeface and explanatory texts the secondary one.
        enrolSelectTitle.setTypeface(DeviceKeys.getPrimaryTypeface(context));
        enrolSelectQrCode.setTypeface(DeviceKeys.getSecondaryTypeface(context));
        enrolSelectQrCodeButton.setTypeface(DeviceKeys.getPrimaryTypeface(context));
        enrolSelectNoQrCode.setTypeface(DeviceKeys.getSecondaryTypeface(context));
        enrolSelectAddAccountButton.setTypeface(DeviceKeys.getPrimaryTypeface(context));
    }

    /**
     * Implemented by the host activity. scanQr runs for the QR button and addAccount for the
     * add-account button.
     */
    public interface EnrolmentSelectListener {

        void scanQr();

        void addAccount();
    }
}
