/*
 * Debounced click listener bound to the scan-QR bottom sheet item; its base class passes a click
 * to doClick and drops repeats until re-enabled.
 */
package com.alrenix.mobileapp.ui.home;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public class ScanQrClickListener extends DebouncingOnClickListener {
  public final AddAccountFragment fragment;

  public ScanQrClickListener(AddAccountFragment_ViewBinding viewBinding) {
    super();
    fragment = null;
  }

  @Override
  public void doClick(View view) {
    throw null;
  }
}
