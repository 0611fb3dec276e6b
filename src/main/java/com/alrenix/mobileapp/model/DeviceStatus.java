/*
 * Takes a one-time snapshot of the device's hardware, OS, network, battery, audio and lock-screen
 * state when constructed, and exposes it as public fields that Gson serializes under the
 * SerializedName keys. The constructor first gives every field a fallback value, then fills the
 * fields in a single try block from Android system services, EasyDeviceInfo modules, RootBeer and
 * Preferences. The private helpers detectHeadphones, getAuthenticationType and getCellGenType are
 * called only from that block. Nothing is refreshed afterwards, so new readings need a new
 * instance.
 */
package com.alrenix.mobileapp.model;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.core.Preferences;
import com.google.gson.annotations.SerializedName;

import com.scottyab.rootbeer.RootBeer;

import github.nisrulz.easydeviceinfo.base.*;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceStatus {

    public static final String TAG                  = "DeviceStatus";

    @SerializedName("last_backup_at")
    public String              lastBackupAt;

    @SerializedName("systems_uptime")
    public String              systemsUptime;

    @SerializedName("device_model")
    public String              deviceModel;

    @SerializedName("device_name")
    public String              deviceName;

    @SerializedName("system_name")
    public String              systemName;

    @SerializedName("systems_version")
    public String              systemsVersion;

    @SerializedName("screen_width")
    public float               screenWidth;

    @SerializedName("screen_height")
    public float               screenHeight;

    /**
     * Set from Runtime.availableProcessors(), so it counts the processors available to the JVM at
     * the moment of construction.
     */
    @SerializedName("number_processors")
    public int                 numProcessors        = 0;

    /**
     * Sent under the key jailbroken; the value comes from RootBeer.isRooted().
     */
    @SerializedName("jailbroken")
    public boolean             rooted               = false;

    @SerializedName("carrier_name")
    public String              carrierName;
    @SerializedName("carrier_country")
    public String              carrierCountry;

    @SerializedName("battery_level")
    public float               batteryLevel;

    @SerializedName("charging")
    public boolean             charging;

    @SerializedName("current_ip_address")
    public String              currentIPAddress;

    @SerializedName("connected_to_wifi")
    public boolean             connectedToWifi;

    @SerializedName("connected_to_cell_network")
    public boolean             connectedToCellNetwork;

    @SerializedName("country")
    public String              country;

    @SerializedName("language")
    public String              language;

    /**
     * Sent under the key timezone_ss and holds the default time zone's display name rather than
     * its ID.
     */
    @SerializedName("timezone_ss")
    public String              timezone;

    /**
     * Holds one of AUTH_NONE, AUTH_PASSCODE, AUTH_FINGERPRINT or UNKNOWN, as returned by
     * getAuthenticationType.
     */
    @SerializedName("authentication")
    public String              authentication;

    public static final String AUTH_NONE            = "none";
    public static final String AUTH_PASSCODE        = "passcode";
    public static final String AUTH_FINGERPRINT     = "fingerprint";

    public static final String UNKNOWN              = "unknown";

    /**
     * Holds one of the CELL_ values from getCellGenType, or UNKNOWN if collection stopped before
     * that step.
     */
    @SerializedName("cell_network_type")
    public String              cellNetworkType;

    public static final String CELL_UNIDENTIFIED    = "unidentified";
    public static final String CELL_4G              = "4G";
    public static final String CELL_3G              = "3G";
    public static final String CELL_2G              = "2G";

    /**
     * Only detectHeadphones sets this and accessoriesAttached to true, so both depend on the reset
     * to false in the constructor.
     */
    @SerializedName("headphones_attached")
    public boolean             headphonesAttached   = false;

    @SerializedName("accessories_attached")
    public boolean             accessoriesAttached  = false;

    @SerializedName("keystore_invalidated")
    public boolean             keystoreInvalidated  = false;

    @SerializedName("plugged_in")
    public boolean             pluggedIn;

    @SerializedName("carrier_allows_voip")
    public boolean             carrierAllowsVoip;

    @SerializedName("number_active_processors")
    public int                 numActiveProcessors  = 0;

    @SerializedName("system_device_type_not_formatted")
    public String              systemDeviceTypeNotFormatted;

    @SerializedName("name_attached_accessories")
    public String              nameAttachedAccessories;

    @SerializedName("debugger_attached")
    public boolean             debuggerAttached;

    /**
     * Every field is first given a fallback (UNKNOWN, 0 or false) so that whatever the try block
     * does not reach still holds a defined value; the order of the steps below therefore decides
     * which fields survive a failure.
     */
    public DeviceStatus(Context context) {
        systemsUptime = UNKNOWN;
        deviceModel = UNKNOWN;
        deviceName = UNKNOWN;
        systemName = UNKNOWN;
        systemsVersion = UNKNOWN;
        screenWidth = 0;
        screenHeight = 0;
        numProcessors = 0;
        rooted = false;
        carrierName = UNKNOWN;
        carrierCountry = UNKNOWN;
        batteryLevel = 0;
        charging = false;
        currentIPAddress = UNKNOWN;
        connectedToWifi = false;
        connectedToCellNetwork = false;
        country = UNKNOWN;
        language = UNKNOWN;
        timezone = UNKNOWN;
        authentication = UNKNOWN;
        cellNetworkType = UNKNOWN;
        headphonesAttached = false;
        accessoriesAttached = false;
        keystoreInvalidated = false;
        pluggedIn = false;
        carrierAllowsVoip = false;
        numActiveProcessors = 0;
        systemDeviceTypeNotFormatted = UNKNOWN;
        nameAttachedAccessories = UNKNOWN;

        // One exception anywhere in this block skips every later step; for example, a resolution
        // string without an x leaves the carrier, battery, network and locale fields at their
        // fallbacks.
        try {

            // Uptime Systems, as hours, minutes and seconds; the hours go past 24.
            systemsUptime = DateUtils.formatElapsedTime(SystemClock.uptimeMillis() / 1000);

            // Device Data
            deviceModel = new EasyDeviceMod(context).getModel();
            deviceName = new EasyDeviceMod(context).getDevice();

            // Translate API levels to version names
            switch (Build.VERSION.SDK_INT) {
                case 21:
                case 22:
                    systemName = "Lollipop";
                    break;
                case 23:
                    systemName = "Marshmallow";
                    break;
                case 24:
                case 25:
                    systemName = "Nougat";
                    break;
                case 26:
                    systemName = "O";
                    break;
                // Any API level outside 21 to 26, older or newer, falls through here and keeps the
                // name unknown; level 26 gets only the letter O.
                default:
                    systemName = UNKNOWN;
                    break;
            }

            systemsVersion = new EasyDeviceMod(context).getOSVersion();
            // isRooted() runs its checks on the calling thread, so they add to the constructor's
            // running time.
            rooted = new RootBeer(context).isRooted();

            // Screen Size

            String screenSize = new EasyDisplayMod(context).getResolution();

            // Split screen size string
            String[] screenSizes = screenSize.split("x");
            // The resolution string is split on x; its first number goes to screenHeight and the
            // second to screenWidth, so 1920x1080 gives height 1920 and width 1080.
            screenHeight = Float.parseFloat(screenSizes[0]);
            screenWidth = Float.parseFloat(screenSizes[1]);

            // Carrier Info
            // On CDMA phones, or without a TelephonyManager, the carrier name is "unknown".
            this.carrierName = new EasySimMod(context).getCarrier();
            this.carrierCountry = new EasySimMod(context).getCountry();

            Intent batteryStatus;

            // get battery level
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if there is none.
            batteryStatus = context.registerReceiver(null, ifilter);

            // Level over scale is turned into a percentage and truncated by the int cast, then
            // stored as a float: level 45 of scale 100 gives 45, and 2 of 3 gives 66.6 truncated
            // to 66. With no sticky intent the level is 0.
            this.batteryLevel = batteryStatus != null ? (int) ((batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100) : 0;

            // Determine if device is charging
            ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // If this returns null, the next line throws and the catch below ends collection,
            // leaving every later field at its fallback.
            batteryStatus = context.registerReceiver(null, ifilter);

            // Are we charging / charged?
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both the charging and the full statuses count as charging; discharging, not-charging
            // and unknown statuses do not.
            this.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            EasyNetworkMod networkHelper = new EasyNetworkMod(context);
            // getIPv6Address() is used only when getIPv4Address() returns null or an empty string.
            this.currentIPAddress = !TextUtils.isEmpty(networkHelper.getIPv4Address()) ? networkHelper
                    .getIPv4Address() : networkHelper.getIPv6Address();
            // connectedToWifi is true only when getNetworkType() returns exactly 1 (NetworkType.WIFI_WIFIMAX).
            this.connectedToWifi = networkHelper.getNetworkType() == 1;

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This only checks that the SIM is ready; it does not test whether a cellular data
            // connection is active.
            this.connectedToCellNetwork = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
            this.cellNetworkType = getCellGenType(tm);
            // detectHeadphones writes headphonesAttached and accessoriesAttached directly rather
            // than returning a value.
            detectHeadphones(context);

            this.numProcessors = Runtime.getRuntime().availableProcessors();
            this.debuggerAttached = Debug.isDebuggerConnected();

            // The country is the default locale's country code, such as US, and is an empty string
            // for a language-only locale; the language below is a display name such as English.
            this.country = Locale.getDefault().getCountry();
            this.language = Locale.getDefault().getDisplayLanguage();
            // getDisplayName() gives the long standard-time name in the default locale, such as
            // Central European Standard Time, without daylight adjustment.
            this.timezone = TimeZone.getDefault().getDisplayName();
            this.authentication = getAuthenticationType(context);

            // Read from Preferences under the key keystore_invalidated, so it reflects whatever
            // was stored there before this object was built.
            this.keystoreInvalidated = Preferences.getBoolean(context, "keystore_invalidated");

        } catch (Exception e) {

            // The exception is only printed; construction still succeeds and the object carries a
            // mix of real readings and fallbacks.
            e.printStackTrace();
        }

    }

    /**
     * Sets the two audio flags from the output devices the AudioManager reports; a null
     * AudioManager leaves both unchanged.
     */
    @SuppressWarnings("deprecation")
    private void detectHeadphones(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        // From API 23 every current output device is inspected, and repeated matches just set the
        // same flag again, so one wired and one Bluetooth device together set both flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                // Accessory
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        // Set head phone status
                        headphonesAttached = true;
                        break;
                    // Only the Bluetooth A2DP type counts as an accessory; other outputs such as
                    // the built-in speaker are ignored.
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        accessoriesAttached = true;
                        break;
                    default:
                        break;
                }
            }
        }
        else {
            // Headphones
            headphonesAttached = audioManager.isWiredHeadsetOn();
            // Other accessories
            accessoriesAttached = audioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * Picks the lock method in order: enrolled fingerprint, then a secure lock screen, then none
     * from API 23 on. Below API 23 both managers stay null and the result is UNKNOWN.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private String getAuthenticationType(Context context) {
        KeyguardManager keyguardManager = null;
        FingerprintManager fingerprintManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        boolean hasFingerprint = fingerprintManager != null && fingerprintManager.isHardwareDetected();

        // Fingerprint is chosen only when the hardware exists and at least one finger is enrolled;
        // hardware with no enrolled fingerprints falls through to the lock-screen check.
        if (hasFingerprint && (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints())) {
            return AUTH_FINGERPRINT;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyguardManager.isDeviceSecure()) {
            // isDeviceSecure() is true for a PIN, pattern or password lock, so a device with only
            // a swipe lock gets AUTH_NONE below.
            return AUTH_PASSCODE;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AUTH_NONE;
        }
        else {
            return UNKNOWN;
        }
    }

    /**
     * Groups the telephony network type into a generation label; for example, HSPA maps to 3G and
     * LTE maps to 4G.
     */
    private String getCellGenType(TelephonyManager tm) {
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return CELL_2G;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return CELL_3G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return CELL_4G;

            // Any other code, including NETWORK_TYPE_UNKNOWN and any type not listed above, is
            // reported as unidentified.
            default:
                return CELL_UNIDENTIFIED;
        }

    }

    /**
     * Returns true when detectHeadphones found either a wired or USB headset or a Bluetooth A2DP
     * output.
     */
    public boolean isHeadphonesAttached() {
        return headphonesAttached || accessoriesAttached;
    }

}
