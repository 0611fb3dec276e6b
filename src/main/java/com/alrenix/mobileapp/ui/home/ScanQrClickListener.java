package com.alrenix.mobileapp.ui.home;

import android.view.View;

import b.b.b_2;

/**
 * Click handler for the bottom_sheet_scan_qr view, created once per binding.
 */
public class ScanQrClickListener extends b_2 {
  public final AddAccountFragment fragment;

  public ScanQrClickListener(AddAccountFragment_ViewBinding viewBinding) {
    super();
    fragment = null;
  }

  @Override
  public void a(View view) {
    throw null;
  }
}
