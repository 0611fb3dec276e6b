package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import app.ui.base.BaseActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Objects;

/**
 * LocationTracker: This class is responsible for retrieving the device location and processing it.
 * This includes: processing location requests and processing location responses
 */
public class LocationTracker {

    public static LocationTracker instance;

    // root context:
    public static Context appContext;
    // the parent activity
    public static Activity activity;

    public static Location lastLocation;
    public static int priority;
    public static int errorCode;
    public static boolean resolutionPending;
    public final static int LOCATION_ERROR = 105;
    public final static int LOCATION_RESOLUTION_REQUIRED_ERROR = 107;
    public static LocationRequest locationRequest;
    public LocationCallback locationCallback;
    public FusedLocationProviderClient fusedClient;

    public LocationTracker(Context appContext, Activity activity) {
        // Both constructors write static fields, so every instance shares one context, activity
        // and state.
        this.appContext = appContext;
        this.activity = activity;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static LocationTracker getInstance(Context context, Activity activity) {
        if (instance == null) {
            instance = new LocationTracker(context, activity);
        } else {
            // Later calls keep the first instance but switch it to the newest context and
            // activity.
            appContext = context;
            LocationTracker.activity = activity;
        }
        return instance;
    }

    public LocationTracker(int priority, Context appContext, Activity activity) {
        this.appContext = appContext;
        this.activity = activity;
        this.lastLocation = null;
        this.priority = priority;
        this.errorCode = 0;
        this.resolutionPending = false;
    }

    public synchronized static LocationTracker getInstance(int priority, Context context, Activity activity) {
        if (instance == null) {
            instance = new LocationTracker(priority, context, activity);
        } else {
            appContext = context;
            LocationTracker.activity = activity;
            LocationTracker.priority = priority;
            errorCode = 0;
            lastLocation = null;
            resolutionPending = false;
        }
        return instance;
    }

    /**
     * retrieves the device location.
     */
    public void requestLocationUpdates() {
        // Cleared so that handleLocation treats the next result as the first fix.
        lastLocation = null;
        // represent a contract for interaction with the fused location provider.
        if (fusedClient == null) {
            // A data object that contains quality of service parameters for requests to the fused location provider.
            locationRequest = new LocationRequest();
            // set desired accuracy for the location request to high accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // sets the desired interval for active location updates to 5sec.
            locationRequest.setInterval(5000L);
            // unless set explicitly, the fastest interval is a sixth of the interval

            ArrayList<LocationRequest> locationRequests = new ArrayList<>();

            if (locationRequest != null) {
                // add requested locations to the list
                locationRequests.add(locationRequest);
            }
            // build the settings request from the list of location requests, without "always show" and BLE flags
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build();

            locationCallback = new LocationCallback() {
                /**
                 * allocates the location result to lastLocation variable
                 * @param locationResult
                 */
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // Priority 0 stops updates at the first result without storing the location.
                    if (priority == 0) {
                        stopLocationUpdates();
                    } else {
                        handleLocation(locationResult.getLastLocation());
                    }
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                }
            };

            // Get the settings client with app context
            com.google.android.gms.location.SettingsClient settingsClient = LocationServices.getSettingsClient(Objects.requireNonNull(appContext));
            // Initiate a request to check if the device can fulfill desired location request.

            // add a listener to the request
            settingsClient.checkLocationSettings(locationSettingsRequest).addOnCompleteListener(task -> {
                // fusedClient is set only when the settings check passes. A failed check leaves it
                // null, so the next call repeats the check.
                try {
                    // throws if the settings check failed
                    task.getResult(ApiException.class);
                    // if settings met the requirements (task was successful),
                    // then initialize the fused locationClient and request for location updates
                    fusedClient = LocationServices.getFusedLocationProviderClient(activity);
                    // Callbacks are delivered on the looper of the thread running this listener.
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                } catch (ApiException exception) {
                    // Any settings failure sets error 105; a failed resolution launch changes it
                    // to 107.
                    errorCode = LOCATION_ERROR;
                    switch (exception.getStatusCode()) {
                        // Location settings are not satisfied. But could be fixed by showing a dialog to the user
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Allows only one resolution dialog at a time. The flag is cleared
                            // only by the priority constructor and by the priority getInstance.
                            if (resolutionPending) {
                                break;
                            }
                            try {
                                resolutionPending = true;
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog; the result arrives in the activity's onActivityResult() method.
                                // Request code 1000 identifies this resolution result in the
                                // activity.
                                resolvable.startResolutionForResult(activity, 1000);

                            } catch (IntentSender.SendIntentException sendEx) {
                                errorCode = LOCATION_RESOLUTION_REQUIRED_ERROR;
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("device_udid", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED IntentSender.SendIntentException:" + sendEx.getMessage());
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("Location Error"));
                            } catch (ClassCastException castEx) {
                                errorCode = LOCATION_RESOLUTION_REQUIRED_ERROR;
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("device_udid", "LocationSettingsStatusCodes.RESOLUTION_REQUIRED " + "ClassCastException:" + castEx.getMessage());
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("Location Error"));
                            }
                            break;
                        // Location settings are not satisfied. However, we have no way to fix the settings
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("device_udid", "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception("Location Error"));
                            break;
                    }
                }
            });
        } else {
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Checks the location permission; if it is granted the activity handles the location settings,
     * otherwise the permission is requested.
     */
    public void checkLocationPermission() {
        // Checks whether the application is already granted the ACCESS_FINE_LOCATION permission
        int locationPermission = androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            ((BaseActivity) activity).handleLocationSettings(activity);
        } else {
            // Request code 4 identifies this permission result in the activity's callback.
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
        }
    }

    // updates lastLocation variable
    public void handleLocation(Location location) {
        // Only the first fix after a reset closes the approve activity's waiting dialog; later
        // fixes just replace lastLocation.
        if (ApproveActivity.class.isInstance(activity) && lastLocation == null) {
            ApproveActivity approveActivity = (ApproveActivity) activity;
            ProgressDialog dialog = approveActivity.locationDialog;
            if (dialog != null && dialog.isShowing()) {
                ProgressDialog shownDialog = approveActivity.locationDialog;
                if (shownDialog != null && shownDialog.isShowing()) {
                    approveActivity.locationDialog.dismiss();
                }
                approveActivity.locationDialog = null;
            }
        }
        lastLocation = location;
    }

    public void stopLocationUpdates() {
        if (fusedClient != null) {
            try {
                final com.google.android.gms.tasks.Task<Void> locationTask = fusedClient.removeLocationUpdates(locationCallback);
                if (!locationTask.isSuccessful()) {
                    // removing the updates failed; nothing to be done here
                    locationTask.toString();
                }
            } catch (SecurityException e) {
                // Just in case user doesn't grant the permission.
            }
        }
        // Cleared even without a client, so the next requestLocationUpdates rebuilds the request
        // and callback and checks the settings again.
        fusedClient = null;
        locationRequest = null;
        locationCallback = null;
    }

    /**
     * Collects the mock-provider flag (only when a location is given), whether other installed
     * apps request ACCESS_MOCK_LOCATION, and the stored rooted flag.
     */
    public final com.google.gson.JsonObject buildSecurityInfo(final Location location) {
        final com.google.gson.JsonObject securityInfo = new com.google.gson.JsonObject();

        if (location != null) {
            securityInfo.addProperty("android_from_mock_provider", location.isFromMockProvider());
        }

        final Context context = appContext;
        int mockLocationApps = 0;
        boolean failed = false;
        try {

            final PackageManager pm = context.getPackageManager();
            for (final ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {

                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                    final String[] requestedPermissions = packageInfo.requestedPermissions;

                    if (requestedPermissions != null) {
                        for (int i = 0; i < requestedPermissions.length; i++) {
                            // This app's own package is never counted.
                            if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") && !app.packageName.equals(context.getPackageName())) {
                                mockLocationApps++;
                            }
                        }
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                    failed = true;
                }
            }
        } catch (final Exception e) {

            if (e.getMessage() != null) {
                e.getMessage();
            }
            failed = true;
        }

        // 1 means some app was found; 0 means none were found and no lookup failed; 2 means none
        // were found but a lookup failed, and then the key is left out. For example, no apps plus
        // one NameNotFoundException gives 2.
        int anyMockLocationApps = mockLocationApps > 0 ? 1 : (mockLocationApps == 0 && !failed) ? 0 : 2;
        if (anyMockLocationApps != 2) {
            securityInfo.addProperty("android_mock_location_apps", anyMockLocationApps == 1);
        }
        securityInfo.addProperty("device_rooted", Preferences.getBoolean(appContext, "rooted_device_reported"));
        return securityInfo;
    }

}
