/*
 * Attaches click listeners to two views inside a given source view: the scan-QR bottom sheet item
 * and the user enrolment item. Each view is looked up by required id, then given its own debounced
 * listener built from this binding.
 */
package com.alrenix.mobileapp.ui.home;

import android.view.View;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.alrenix.mobileapp.R;

public class AddAccountFragment_ViewBinding implements Unbinder {
  public AddAccountFragment_ViewBinding(final AddAccountFragment target, View source) {

    View view;
    // Butter Knife's findRequiredView throws if the id is absent, using this description in its
    // message.
    view = Utils.findRequiredView(source, R.id.bottom_sheet_scan_qr, "method 'scanQr'");
    view.setOnClickListener(new ScanQrClickListener(this));
    view = Utils.findRequiredView(source, R.id.bottom_sheet_user_enrolment, "method 'manualEntry'");
    view.setOnClickListener(new ManualEntryClickListener(this));
  }

  @Override
  public void unbind() {
  }
}
