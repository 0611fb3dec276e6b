/*
 * Looks up each view of the phone form in the inflated layout by id and stores it in the matching
 * fragment field, then hooks the submit button to the fragment. Each required lookup throws with
 * the quoted field description when the id is missing or the view has another type, so the layout
 * and the fragment fields must stay in step. Nothing here reads the views' contents; the fragment
 * does that later.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

/**
 * Binds the nine views of the phone form and wires the submit button to submit on the fragment.
 */
public class PhoneFragment_ViewBinding implements Unbinder {

    /**
     * target receives the views and source is the root to search, so this must run after the
     * layout is inflated.
     */
    public PhoneFragment_ViewBinding(final PhoneFragment target, View source) {
        View view;
        target.enrolPhoneTitle = Utils.findRequiredViewAsType(source, R.id.enrol_phone_title,
                "field 'enrolPhoneTitle'", TextView.class);
        target.enrolPhoneSubtitle = Utils.findRequiredViewAsType(source, R.id.enrol_phone_subtitle,
                "field 'enrolPhoneSubtitle'", TextView.class);
        target.enrolPhoneCountryLabel = Utils.findRequiredViewAsType(source, R.id.enrol_phone_country_label,
                "field 'enrolPhoneCountryLabel'", TextView.class);
        target.dialCodeView = Utils.findRequiredViewAsType(source, R.id.enrol_phone_dial_code,
                "field 'dialCodeView'", AppCompatEditText.class);
        target.enrolPhoneMobileLabel = Utils.findRequiredViewAsType(source, R.id.enrol_phone_mobile_label,
                "field 'enrolPhoneMobileLabel'", TextView.class);
        target.newPhoneView = Utils.findRequiredViewAsType(source, R.id.enrol_phone_number,
                "field 'newPhoneView'", AppCompatEditText.class);
        target.acceptTos = Utils.findRequiredViewAsType(source, R.id.enrol_phone_accept_tos,
                "field 'acceptTos'", AppCompatCheckBox.class);
        target.acceptTosText = Utils.findRequiredViewAsType(source, R.id.enrol_phone_accept_tos_text,
                "field 'acceptTosText'", AppCompatTextView.class);
        // The submit view is fetched once untyped so that one reference can be both cast into the
        // field and given the click listener.
        view = Utils.findRequiredView(source, R.id.enrol_phone_submit,
                "field 'submitButton' and method 'submit'");
        target.submitButton = Utils.castView(view, R.id.enrol_phone_submit,
                "field 'submitButton'", MaterialButton.class);
        // The debouncing listener filters rapid repeat clicks, so a quick double tap yields one
        // submit call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.submit();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
