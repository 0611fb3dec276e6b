/*
 * Debounced click listener bound to the user enrolment bottom sheet item; its base class passes a
 * click to doClick and drops repeats until re-enabled.
 */
package com.alrenix.mobileapp.ui.home;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public class ManualEntryClickListener extends DebouncingOnClickListener {
  public final AddAccountFragment fragment;

  public ManualEntryClickListener(AddAccountFragment_ViewBinding viewBinding) {
    super();
    fragment = null;
  }

  @Override
  public void doClick(View view) {
    throw null;
  }
}
