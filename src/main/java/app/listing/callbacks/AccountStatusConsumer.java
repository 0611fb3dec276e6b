/*
 * Applies an account-status response to local state. It may persist the OS version and re-register
 * the push token. It replaces the fragment's snackbar queue and shows the server messages through
 * it. It then reconciles each reported account with the local database, and finally redraws the
 * list.
 */
package app.listing.callbacks;

import app.device.AppState;
import app.approve.queue.ApproveQueue;
import app.core.DeviceKeys;
import app.core.PublicKeyUploader;
import app.core.Preferences;
import app.core.SnackbarQueue;
import app.database.AccountDatabase;
import app.device2.DeviceInfo;
import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.AccountStatus;
import com.alrenix.mobileapp.model.ApiMessage;
import com.alrenix.mobileapp.model.ResponseAccountsStatus;
import com.alrenix.mobileapp.ui.listing.ListingFragment;

import io.reactivex.functions.Consumer;

import java.util.List;

public class AccountStatusConsumer implements Consumer {
  public final ListingFragment fragment;
  public final boolean reportOsVersion;
  public final DeviceInfo deviceInfo;

  public AccountStatusConsumer(ListingFragment fragment,
      boolean reportOsVersion,
      DeviceInfo deviceInfo) {
    this.fragment = fragment;
    this.reportOsVersion = reportOsVersion;
    this.deviceInfo = deviceInfo;
  }

  @Override
  public void accept(Object o) throws Exception {
    ResponseAccountsStatus r = (ResponseAccountsStatus) o;

    // Only when the caller asked to report the OS version is it stored, both in memory and in
    // preferences.
    if (reportOsVersion) {
      AppState.lastReportedOsVersion = deviceInfo.osVersion;
      Preferences.putString(fragment.getContext(),
          "last_reported_os_version",
          deviceInfo.osVersion);
    }

    if (r.isNeedsTokenReset()) {
      // A server request for a token reset starts a background push-token refresh; the rest of
      // this method does not wait for it.
      new RegisterGcmTask(this).execute();
    }
    // A fresh queue replaces any earlier one on every response. queueSize records the starting
    // count, so three messages give 3.
    fragment.snackbarQueue = new SnackbarQueue(fragment.getView());
    SnackbarQueue holder = fragment.snackbarQueue;
    List<ApiMessage> messages = r.getMessages();
    if (messages != null && messages.size() != 0) {
      holder.messages.addAll(messages);
      holder.queueSize = holder.messages.size();
      holder.showNext();
    }
    AccountDatabase db = AccountDatabase.getInstance(fragment.getContext());
    for (int i = 0, size = r.getStatuses().size(); i < size; i++) {
      AccountStatus status = r.getStatuses().get(i);

      // Each unenrolled status deletes that account, resets the device keys, regenerates the RSA
      // pair and uploads the new public keys. Two unenrolled accounts therefore reset the keys
      // twice.
      if (!status.isEnrolled()) {
        // user has unenrolled us
        db.deleteAccount(status.getUserId());
        DeviceKeys.resetKeys();
        AppState.rsaKeyPair = DeviceKeys.getRsaKeyPair(fragment.getContext(), true);
        PublicKeyUploader.uploadPublicKeys(fragment.getContext());
        continue;
      }
      Account account = db.loadAccount(status.getUserId());
      // Statuses for accounts missing from the local database are skipped.
      if (account != null) {
        account.setAllowedFactors(status.getAllowedFactors());
        account.setUsername(status.getUsername());
        db.updateAccount(account);
        ApproveQueue.getInstance()
            .enqueueSessions(status.getSessions(), (BaseActivity) fragment.getActivity());
      }
    }
    fragment.refreshAccountList();
  }
}
