/*
 * Completes the first enrolment step. It stores the returned device identity in AppState and
 * persists the OS version and push-token flags. It then sends a TOTP verification for the new
 * account to the same server. That request's success continues in VerifyTotpConsumer, which saves
 * the account, and its failure goes to ApiErrorConsumer.
 */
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

public class EnrollConsumer implements Consumer {

  public final ListingFragment fragment;

  public final DeviceInfo deviceInfo;

  public final HashMap parameters;

  public final String activationCode;

  public final String serverUrl;

  public final boolean uriValueFromQrCode;

  public EnrollConsumer(
      ListingFragment fragment,
      DeviceInfo deviceInfo,
      HashMap parameters,
      String activationCode,
      String serverUrl,
      boolean uriValueFromQrCode) {
    this.fragment = fragment;
    this.deviceInfo = deviceInfo;
    this.parameters = parameters;
    this.activationCode = activationCode;
    this.serverUrl = serverUrl;
    this.uriValueFromQrCode = uriValueFromQrCode;
  }

  @Override
  public void accept(Object o) throws Exception {
    ResponseEnroll responseEnroll = (ResponseEnroll) o;

    AppState.deviceUdid = responseEnroll.getDevice().getUdid();
    AppState.deviceToken = responseEnroll.getDevice().getToken();

    // The raw device token is replaced only when the response carries a non-empty migration token.
    if (!TextUtils.isEmpty(responseEnroll.getDevice().getMigrationToken())) {
      AppState.rawDeviceToken = responseEnroll.getDevice().getMigrationToken();
    }

    // The OS version is written only when it differs case-insensitively from the last reported
    // one, which avoids a redundant preference write.
    if (!AppState.lastReportedOsVersion.equalsIgnoreCase(deviceInfo.osVersion)) {
      AppState.lastReportedOsVersion = deviceInfo.osVersion;
      Preferences.putString(fragment.getContext(),
          "last_reported_os_version",
          deviceInfo.osVersion);
    }

    // The sent flag is set only if the enrol request's parameters held a non-empty pns_token.
    if (!TextUtils.isEmpty((String) parameters.get("pns_token"))) {
      Preferences.putBoolean(fragment.getContext(), "sent_fcm_token", true);
    }

    // verify the new account with a TOTP request
    Account account = responseEnroll.getAccount();
    HashMap<String, Object> params = new HashMap<>();
    params.put("activation_code", activationCode);
    params.put("device_id", account.getDeviceId());
    // Locale.US keeps the formatted time in ASCII digits whatever the device locale is.
    params.put("time", new SimpleDateFormat(PinConfig.DATE_FORMAT, Locale.US).format(new Date()));
    // serverUrl is the request's base URL and is stored with the account as its server. Errors
    // reuse the same uriValueFromQrCode flag.
    ApiProvider.instance.getService().verifyTotp(params, ApiProvider.instance.baseUrlHeaders(serverUrl))
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe(new VerifyTotpConsumer(fragment, account, serverUrl),
                   new ApiErrorConsumer(fragment, uriValueFromQrCode));
  }
}
