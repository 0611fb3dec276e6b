package app.listing.callbacks;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.device.AppState;
import app.core.Preferences;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseVerifyTotp;
import com.alrenix.mobileapp.ui.listing.ListingFragment;
import com.alrenix.mobileapp.ui.modal.SuccessModalActivity;

import e.a.z.f_2;

/**
 * Final enrollment step: saves the verified account and device data, tags crash reports, clears
 * the activation code, then shows the success modal.
 */
public class VerifyTotpConsumer implements f_2 {

  public final ListingFragment fragment;
  public final Account account;
  public final String pairingCode;

  public VerifyTotpConsumer(ListingFragment fragment,
      Account account,
      String pairingCode) {
    this.fragment = fragment;
    this.account = account;
    this.pairingCode = pairingCode;
  }

  @Override
  public void a(Object o) throws Exception {
    ResponseVerifyTotp respVerifyTotp = (ResponseVerifyTotp) o;

    AccountDatabase db = AccountDatabase.getInstance(fragment.l());
    Account enrolledAccount = new Account(account, respVerifyTotp, pairingCode);
    SQLiteOpenHelper h = db;
    SQLiteDatabase database = h.getWritableDatabase();
    // insertOrThrow throws SQLException on failure, which skips every later step, including saving
    // the udid and token and showing the modal.
    database.insertOrThrow("accounts", null, enrolledAccount.toContentValues());

    // save device udid and token
    Preferences.putString(fragment.l(),
        "device_udid",
        AppState.deviceUdid);
    Preferences.saveEncryptedDeviceToken(fragment.l(),
        AppState.deviceToken);

    // tag crash reports with the device udid
    c.d.b.l.d_2 crashReporter = c.d.b.l.d_2.a();
    String deviceUdid = AppState.deviceUdid;
    crashReporter.a.a("device_udid", deviceUdid);

    // clear the consumed activation code from the fragment arguments
    Bundle arguments = fragment.g;
    // Without an arguments bundle there is nothing to clear.
    if (arguments != null) {
      arguments.putString("activation_code", null);
    }
    // Refreshed before the modal starts, so the list already contains the inserted account.
    fragment.refreshAccountList();

    // show the success modal
    Fragment host = fragment;
    host.a(
        SuccessModalActivity.createIntent(host.l(), enrolledAccount, false));
  }
}
