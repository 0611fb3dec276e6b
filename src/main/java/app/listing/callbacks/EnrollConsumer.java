package app.listing.callbacks;

import android.text.TextUtils;

import net.api.ApiProvider;

import app.device.PinConfig;
import app.device.AppState;
import app.core.Preferences;
import app.device2.DeviceInfo;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseEnroll;
import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Handles a successful enrollment by storing device credentials in AppState and then verifying the
 * account with a TOTP request. The account itself is saved only after verification succeeds.
 */
public class EnrollConsumer implements Consumer {

  public final ListingFragment fragment;

  public final DeviceInfo deviceInfo;

  public final HashMap extras;

  public final String activationCode;

  public final String sessionKey;

  public final boolean showErrorDialog;

  public EnrollConsumer(
      ListingFragment fragment,
      DeviceInfo deviceInfo,
      HashMap extras,
      String activationCode,
      String sessionKey,
      boolean showErrorDialog) {
    this.fragment = fragment;
    this.deviceInfo = deviceInfo;
    this.extras = extras;
    this.activationCode = activationCode;
    this.sessionKey = sessionKey;
    this.showErrorDialog = showErrorDialog;
  }

  @Override
  public void accept(Object o) throws Exception {
    ResponseEnroll responseEnroll = (ResponseEnroll) o;

    AppState.deviceUdid = responseEnroll.getDevice().getUdid();
    AppState.deviceToken = responseEnroll.getDevice().getToken();

    // The migration token replaces rawDeviceToken only when it is non-empty. Otherwise the
    // previous value stays.
    if (!TextUtils.isEmpty(responseEnroll.getDevice().getMigrationToken())) {
      AppState.rawDeviceToken = responseEnroll.getDevice().getMigrationToken();
    }

    // Persisted only when the version changed, compared case-insensitively. lastReportedOsVersion
    // must not be null.
    if (!AppState.lastReportedOsVersion.equalsIgnoreCase(deviceInfo.osVersion)) {
      AppState.lastReportedOsVersion = deviceInfo.osVersion;
      Preferences.putString(fragment.getContext(),
          "last_reported_os_version",
          deviceInfo.osVersion);
    }

    // The flag is set only when this enrollment carried a push token.
    if (!TextUtils.isEmpty((String) extras.get("pns_token"))) {
      Preferences.putBoolean(fragment.getContext(), "sent_fcm_token", true);
    }

    // verify the new account with a TOTP request
    Account account = responseEnroll.getAccount();
    HashMap<String, Object> params = new HashMap<>();
    params.put("activation_code", activationCode);
    params.put("device_id", account.getDeviceId());
    // Locale.US keeps the timestamp's digits and names independent of the device locale.
    params.put("time", new SimpleDateFormat(PinConfig.DATE_FORMAT, Locale.US).format(new Date()));
    // sessionKey is passed as the pairing code stored with the account. Errors reuse the same
    // showErrorDialog flag.
    ApiProvider.instance.getService().verifyTotp(params, ApiProvider.instance.baseUrlHeaders(sessionKey))
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe(new VerifyTotpConsumer(fragment, account, sessionKey),
                   new ApiErrorConsumer(fragment, showErrorDialog));
  }
}
