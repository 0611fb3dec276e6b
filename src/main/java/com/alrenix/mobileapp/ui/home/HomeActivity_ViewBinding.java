/*
 * Assigns HomeActivity's bottom navigation field from the inflated view by its id; unbind does
 * nothing, so the field keeps its reference.
 */
package com.alrenix.mobileapp.ui.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alrenix.mobileapp.R;

public class HomeActivity_ViewBinding implements Unbinder {

  public HomeActivity_ViewBinding(HomeActivity homeActivity, View view) {
    // findRequiredViewAsType throws when the id is missing or the view has another type, and the
    // field text names the field in that error.
    homeActivity.bottomNavigationView = Utils.findRequiredViewAsType(view, R.id.listing_tab_bar, "field 'bottomNavigationView'", BottomNavigationView.class);
  }

  /**
   * Left empty, so the view reference is never cleared.
   */
  @Override
  public void unbind() {
  }
}
