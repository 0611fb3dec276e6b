/*
 * On each broadcast it is registered for, this receiver calls back into the home activity it was
 * built with so the More tab is redrawn.
 */
package app.mobile.core.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrenix.mobileapp.ui.home.HomeActivity;

/**
 * Receives android.location.PROVIDERS_CHANGED and refreshes the geofencing state on the More tab.
 */
public class LocationProvidersChangedReceiver extends BroadcastReceiver {

    public final HomeActivity activity;

    public LocationProvidersChangedReceiver(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No intent extras are read, so any delivery triggers a refresh.
        activity.refreshMoreFragment();
    }
}
