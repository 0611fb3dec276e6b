/*
 * Builds the options list from preferences and the account database, hands it to the adapter, and
 * handles row clicks by opening a web page, the licenses screen or a remove-account confirmation.
 * onViewCreated creates the adapter, binds the list and version label, and then calls
 * loadMoreItems, so any method that reads adapter must run after it. The geofencing switch re-runs
 * the location tracker's permission check, and updatePermissionState turns the granted location
 * permissions, the location-services status and the Android version into a numeric
 * permissionState. Confirming account removal marks the logout as pending, renews the device keys,
 * schedules the logout and returns to the first navigation tab.
 */
package com.alrenix.mobileapp.ui.more;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.device.AppState;
import app.database.AccountDatabase;
import app.ui.base.BaseActivity;
import app.ui.base.ActionBarFragment;
import app.ui.more.link.MoreAdapter;
import app.core.DeviceKeys;
import app.core.PublicKeyUploader;
import app.core.LocationTracker;
import app.core.EventLogger;
import app.core.PermissionUtils;
import app.core.Preferences;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.MoreItem;
import com.alrenix.mobileapp.net.api.LogoutJobManager;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alrenix.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Options screen with the app's links, licenses, geofencing option and account removal.
 */
public class MoreFragment extends ActionBarFragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag passed to EventLogger by the remove-account flow.
     */
    public static final String TAG = MoreFragment.class.getSimpleName();
    /**
     * Created in onViewCreated and null before it; loadMoreItems replaces its items list, and
     * updatePermissionState(null, ...) searches that list.
     */
    public MoreAdapter adapter;
    /**
     * Starts at the int default 0; this class writes 1, 3, 4 or 5 and only reads the value to turn
     * a 0 or 2 into 1.
     */
    public int permissionState;
    @BindView(R.id.more_version)
    public TextView version;

    /**
     * Opens the system details screen for this app's own package; the caller checks
     * canOpenAppSettings first so that startActivity has a screen to resolve.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Builds the same intent as openAppSettings and reports whether any activity on the device can
     * handle it, without starting anything.
     */
    public boolean canOpenAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        return intent.resolveActivity(getActivity().getPackageManager()) != null;
    }

    public boolean canOpenLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return intent.resolveActivity(getActivity().getPackageManager()) != null;
    }

    /**
     * Rebuilds the whole list on each call (from onViewCreated and after a logout is marked), so
     * rows reflect the current preference and the accounts stored at that moment.
     */
    public final void loadMoreItems() {

        List<MoreItem> moreItems = new ArrayList<>();
        // Learn More
        MoreItem moreItemLearnMore = new MoreItem(MoreItem.TYPE_URL);
        moreItemLearnMore.title = getString(R.string.learn_more);
        moreItemLearnMore.url = "https://www.signin-service.example/en";
        moreItems.add(moreItemLearnMore);

        // Oss Licenses
        MoreItem moreItemOssLicenses = new MoreItem(MoreItem.TYPE_ACTION);
        moreItemOssLicenses.title = getString(R.string.acknowledgements);
        moreItems.add(moreItemOssLicenses);

        // Geofencing
        MoreItem moreItemGeofencing = new MoreItem(MoreItem.TYPE_SWITCH);
        moreItemGeofencing.title = getString(R.string.geofencing_option_title);
        // The switch row starts from the stored preference; onCheckedChanged does not write it
        // back.
        moreItemGeofencing.enabled = Preferences.getBoolean(getContext(), "PROPERTY_GEOFENCING_ENABLED");
        moreItems.add(moreItemGeofencing);
        // The new item is passed in directly because adapter.items still holds the old list here,
        // and a null argument would search that list.
        updatePermissionState(moreItemGeofencing, false);

        // Remove Account
        if (!AccountDatabase.getInstance(getContext()).listAccounts().isEmpty()) {
            MoreItem removeAccountItem = new MoreItem(MoreItem.TYPE_ACTION_NEGATIVE);
            removeAccountItem.title = getString(R.string.more_remove_account);
            moreItems.add(removeAccountItem);
        }

        // Swapping the list reference and then notifying makes the ListView redraw every row from
        // the new data.
        adapter.items = moreItems;
        adapter.notifyDataSetChanged();
    }

    public final void refreshGeofencingState() {
        // Hands the permission check to the location tracker; it runs on each switch change and,
        // on Android versions above 29, when updatePermissionState finds no location permission
        // outside the settings dialog.
        LocationTracker.getInstance(0, getContext(), getActivity()).checkLocationPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The false argument leaves attaching to the fragment machinery, and ButterKnife then
        // fills the version field from this view.
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Shows an OK/cancel alert for geofencing; the message chooses which settings screen the
     * positive button targets: app details for the location-permission message, location sources
     * for any other message.
     */
    public void showGeofencingAlert(int messageResId) {
        int positiveText;

        // The button label depends on whether the matching settings screen resolves. The click
        // opens that screen where it resolves.
        if (messageResId == R.string.geofencing_enable_alert_message_location_permission &&
                canOpenAppSettings()) {

            positiveText = R.string.geofencing_enable_alert_positive_button_title_settings;
        } else if (messageResId != R.string.geofencing_enable_alert_message_location_permission &&
                canOpenLocationSettings()) {

            positiveText = R.string.geofencing_enable_alert_positive_button_title_settings;
        } else {
            positiveText = R.string.geofencing_enable_alert_positive_button_title_ok;
        }

        // The alert is built on the host activity, so the fragment must be attached when this
        // runs.
        Context activity = getActivity();
        final AlertDialog dialog =
                new AlertDialog.Builder(activity,
                                        R.style.FtAppTheme_Dialog_Alert)
                        .setCancelable(true)
                        .setTitle(R.string.geofencing_enable_alert_title)
                        .setMessage(getResources().getString(messageResId))
                        .setPositiveButton(positiveText,
                                           (dialog1, which) -> {
                                               // With no settings screen to open, the OK button only closes.
                                               if (messageResId ==
                                                               R.string.geofencing_enable_alert_message_location_permission) {
                                                   if (canOpenAppSettings()) {
                                                       openAppSettings();
                                                   }
                                               } else if (canOpenLocationSettings()) {
                                                   startActivity(new Intent(
                                                                   Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                               }
                                               dialog1.dismiss();
                                           })
                        .setNegativeButton(R.string.geofencing_enable_alert_negative_button_title,
                                           (dialog12, which) -> dialog12.dismiss())
                        .create();
        // The buttons exist only once the dialog is shown, so their layout is changed in the show
        // listener rather than after create.
        dialog.setOnShowListener(dialog13 -> {
            AlertDialog alertDialog = (AlertDialog) dialog13;
            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so each button gets 10 px on its left and right whatever
            // the screen density.
            layoutParams.setMargins(10, 0, 10, 0);

            cancelButton.setLayoutParams(layoutParams);
            okButton.setLayoutParams(layoutParams);
        });
        dialog.show();
    }

    /**
     * An empty adapter is left alone; otherwise the rows are redrawn from the current items
     * without rebuilding the list.
     */
    public void refreshAdapter() {
        if (!adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new checked value is not used here; the toggle only re-runs the tracker's permission
        // check.
        refreshGeofencingState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // TYPE_SWITCH has no case, so a click on the geofencing row does nothing in this method.
        MoreItem moreItem = (MoreItem) parent.getItemAtPosition(position);
        switch (moreItem.type) {
            case MoreItem.TYPE_URL:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(moreItem.url));
                startActivity(intent);
                break;
            case MoreItem.TYPE_ACTION:
                // Only the licenses row has TYPE_ACTION, so any TYPE_ACTION click opens the
                // licenses screen.
                startActivity(OssLicensesActivity.newIntent(getContext()));
                break;
            case MoreItem.TYPE_ACTION_NEGATIVE:
                try {
                    // The first stored account is the one offered for removal; if the list is
                    // empty by the time of the click, get(0) throws and the catch leaves the click
                    // without effect.
                    Account account = AccountDatabase.getInstance(getContext()).listAccounts().get(0);

                    showRemoveAccountDialog(
                            getContext(),
                            getString(R.string.confirm),
                            getString(R.string.alert_remove_account_msg),
                            account.getUserId()
                    );
                } catch (IndexOutOfBoundsException ignored) {
                }

                break;
        }
    }

    /**
     * With a null item, this looks for the TYPE_SWITCH entry in the adapter. The adapter must
     * already hold it, or the read of enabled below fails.
     */
    public void updatePermissionState(MoreItem moreItem, boolean isSettingsDialog) {
        if (moreItem == null) {
            List<MoreItem> moreItems = this.adapter.items;

            for (int i = 0; i < moreItems.size(); i++) {
                MoreItem currentItem = moreItems.get(i);

                if (currentItem.type == MoreItem.TYPE_SWITCH) {
                    moreItem = moreItems.get(i);
                    break;
                }
            }
        }

        // With the switch off, permissionState keeps its value. With it on: a location permission
        // held but location services off gives 4, a permission held with services on gives 1, and
        // no permission falls into the version-dependent branch below.
        if (moreItem.enabled) {
            if ((PermissionUtils.hasPermission(this.getContext(),
                               "android.permission.ACCESS_FINE_LOCATION") ||
                                 PermissionUtils.hasPermission(this.getContext(),
                                               "android.permission.ACCESS_COARSE_LOCATION")) &&
                        !((BaseActivity) getActivity()).isLocationEnabled(
                                this.getContext())) {

                this.permissionState = 4;
            } else if (!PermissionUtils.hasPermission(this.getContext(),
                                        "android.permission.ACCESS_FINE_LOCATION") &&
                               !PermissionUtils.hasPermission(this.getContext(),
                                             "android.permission.ACCESS_COARSE_LOCATION")) {

                // Above API 29, a state of 0 or 2 first becomes 1. Outside the settings dialog the
                // tracker check runs and the state stays as set; inside it, location services off
                // gives 5 and on gives 3.
                if (Build.VERSION.SDK_INT > 29) {
                    if (this.permissionState == 0 || this.permissionState == 2) {
                        this.permissionState = 1;
                    }

                    if (!isSettingsDialog) {
                        this.refreshGeofencingState();
                    } else {
                        if (!((BaseActivity) getActivity())
                                     .isLocationEnabled(this.getContext())) {

                            this.permissionState = 5;
                        } else {
                            this.permissionState = 3;
                        }
                    }
                } else {
                    // The permission tests repeat the outer branch's test, so with nothing changed
                    // in between, location services off gives 5 and on gives 3, the same outcome
                    // as the settings-dialog path above API 29.
                    if (!PermissionUtils.hasPermission(this.getContext(),
                                         "android.permission.ACCESS_FINE_LOCATION") &&
                                !PermissionUtils.hasPermission(this.getContext(),
                                              "android.permission.ACCESS_COARSE_LOCATION") &&
                                !((BaseActivity) getActivity())
                                         .isLocationEnabled(this.getContext())) {

                        this.permissionState = 5;
                    } else if (!PermissionUtils.hasPermission(this.getContext(),
                                               "android.permission.ACCESS_FINE_LOCATION") &&
                                       !PermissionUtils.hasPermission(this.getContext(),
                                                     "android.permission.ACCESS_COARSE_LOCATION")) {

                        this.permissionState = 3;
                    }
                }
            } else {
                this.permissionState = 1;
            }
        }
    }

    /**
     * Confirms account removal for userId; the context must be a HomeActivity, because the
     * positive handler casts it to reach the bottom navigation.
     */
    public final void showRemoveAccountDialog(final Context context, final String title,
                                              final String message, final String userId) {
        // A detached fragment shows no dialog, since the confirm handler needs getContext() for
        // the database and key steps.
        if (!this.isAdded()) {
            return;
        }

        // The negative button only cancels; all work happens in the positive handler.
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.FtAppTheme_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.reject,
                                   (dialogInt, id) -> dialogInt.cancel())
                .setPositiveButton(R.string.yes,
                                   (dialogInt, id) -> {
                                       EventLogger.logEvent(Log.DEBUG,
                                                               TAG,
                                                               "Requested logout for user " +
                                                                     userId);
                                       // The account is looked up again at confirm time, so an
                                       // account removed since the row was clicked takes the null
                                       // branch.
                                       Account account = AccountDatabase.getInstance(getContext())
                                                                 .loadAccount(userId, true);
                                       if (account == null) {
                                           EventLogger.logEvent(Log.DEBUG,
                                                                   TAG,
                                                                   "Account for logout with userId '" +
                                                                         userId +
                                                                         "' does not exist in the database.");
                                           // A missing account is reported to Crashlytics as a
                                           // non-fatal error, and no logout is scheduled, but the
                                           // dialog still closes and navigation still switches
                                           // tabs.
                                           FirebaseCrashlytics.getInstance()
                                                   .recordException(new Throwable(
                                                           "Could not complete user logout."));
                                       } else {
                                           // Mark the account's logout as pending
                                           SQLiteOpenHelper helper = AccountDatabase.getInstance(getContext());
                                           ContentValues values = new ContentValues();
                                           values.put("logout_pending", 1);
                                           // Sets logout_pending to 1 on the account rows whose
                                           // user_id matches, with the id bound as a query
                                           // argument; the returned count is only logged.
                                           int rowsAffected = helper.getWritableDatabase()
                                                                      .update("accounts", values,
                                                                              "user_id=?",
                                                                              new String[]{userId});
                                           // The device keys are reset before the RSA pair is
                                           // fetched again into AppState, and the public keys are
                                           // uploaded after that fetch.
                                           DeviceKeys.resetKeys();
                                           AppState.rsaKeyPair = DeviceKeys
                                                                        .getRsaKeyPair(
                                                                                getContext(),
                                                                                true);
                                           PublicKeyUploader.uploadPublicKeys(getContext());

                                           EventLogger.logEvent(Log.DEBUG,
                                                                   TAG,
                                                                   "Set logout as pending -- rows affected: " +
                                                                         rowsAffected);
                                           // The logout itself is left to the scheduled job; this
                                           // handler only marks it pending and queues it.
                                           LogoutJobManager.scheduleLogoutForUser(getContext(),
                                                                                           account
                                                                                                   .getUserId());
                                           // Rebuilding the list here lets the remove row
                                           // disappear once the account database no longer lists
                                           // any account.
                                           loadMoreItems();
                                       }

                                       dialogInt.dismiss();
                                       // Both branches end by selecting the first bottom-menu
                                       // item, checking the accounts tab and resetting the content
                                       // margin.
                                       HomeActivity activity = ((HomeActivity) context);
                                       activity.onNavigationItemSelected(
                                               activity.bottomNavigationView.getMenu()
                                                       .getItem(0));
                                       activity.bottomNavigationView.getMenu()
                                               .findItem(R.id.tab_accounts)
                                               .setChecked(true);

                                       // The action bar height is divided by the system display
                                       // density, so a height of 168 at density 3.0 passes 56.
                                       activity.setContentTopMargin(
                                               activity.getApplicationContext(),
                                               (int) (activity.getActionBarHeight() /
                                                                Resources.getSystem()
                                                                        .getDisplayMetrics().density));
                                   }
                )
                .create();
        // As in showGeofencingAlert, the buttons get wrap-content size and 10 px side margins once
        // they exist.
        alertDialog.setOnShowListener(dialog -> {
            AlertDialog dialogI = (AlertDialog) dialog;
            Button cancelButton = dialogI.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button okButton = dialogI.getButton(AlertDialog.BUTTON_POSITIVE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);

            cancelButton.setLayoutParams(layoutParams);
            okButton.setLayoutParams(layoutParams);
        });
        alertDialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter must exist before loadMoreItems runs at the end of this method; it receives
        // this fragment as its second argument.
        adapter = new MoreAdapter(view.getContext(), this);

        ListView listView = view.findViewById(R.id.more_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        try {
            version.setTypeface(DeviceKeys.getTypeface(view.getContext()));
            // Fills the version string resource with the installed package's version name and
            // version code, read from two separate getPackageInfo calls.
            version.setText(getResources().getString(R.string.version,
                                                  getContext().getPackageManager()
                                                          .getPackageInfo(getContext().getPackageName(),
                                                                          0).versionName,
                                                  getContext().getPackageManager()
                                                          .getPackageInfo(getContext().getPackageName(),
                                                                          0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label is left blank instead of throwing.
            version.setText("");
        }

        loadMoreItems();
    }
}
