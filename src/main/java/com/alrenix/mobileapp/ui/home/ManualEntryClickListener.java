package com.alrenix.mobileapp.ui.home;

import android.view.View;

import b.b.b_2;

/**
 * Click handler for the bottom_sheet_user_enrolment view, created once per binding.
 */
public class ManualEntryClickListener extends b_2 {
  public final AddAccountFragment fragment;

  public ManualEntryClickListener(AddAccountFragment_ViewBinding viewBinding) {
    super();
    fragment = null;
  }

  @Override
  public void a(View view) {
    throw null;
  }
}
