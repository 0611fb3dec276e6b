/*
 * Finishes enrolment after the TOTP check succeeds. It inserts the verified account and saves the
 * device udid and encrypted token. It tags crash reports, clears the used activation code,
 * refreshes the list and opens the success modal.
 */
package app.listing.callbacks;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.device.AppState;
import app.core.Preferences;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseVerifyTotp;
import com.alrenix.mobileapp.ui.listing.ListingFragment;
import com.alrenix.mobileapp.ui.modal.SuccessModalActivity;

import io.reactivex.functions.Consumer;

public class VerifyTotpConsumer implements Consumer {

  public final ListingFragment fragment;
  public final Account account;
  public final String serverUrl;

  public VerifyTotpConsumer(ListingFragment fragment,
      Account account,
      String serverUrl) {
    this.fragment = fragment;
    this.account = account;
    this.serverUrl = serverUrl;
  }

  @Override
  public void accept(Object o) throws Exception {
    ResponseVerifyTotp respVerifyTotp = (ResponseVerifyTotp) o;

    AccountDatabase db = AccountDatabase.getInstance(fragment.getContext());
    Account enrolledAccount = new Account(account, respVerifyTotp, serverUrl);
    SQLiteDatabase database = db.getWritableDatabase();
    // insertOrThrow throws on a failed insert, such as a constraint conflict. Under RxJava that
    // exception goes to the subscription's error consumer, which reports code 0. It also stops
    // every later step here.
    database.insertOrThrow("accounts", null, enrolledAccount.toContentValues());

    // save device udid and token
    Preferences.putString(fragment.getContext(),
        "device_udid",
        AppState.deviceUdid);
    Preferences.saveEncryptedDeviceToken(fragment.getContext(),
        AppState.deviceToken);

    // tag crash reports with the device udid
    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("device_udid", AppState.deviceUdid);

    // clear the consumed activation code from the fragment arguments
    Bundle arguments = fragment.getArguments();
    // Clearing the argument means any later read of the fragment's arguments finds null instead of
    // the used code.
    if (arguments != null) {
      arguments.putString("activation_code", null);
    }
    // The list is refreshed before the modal starts, so it already shows the new account when the
    // user returns.
    fragment.refreshAccountList();

    // show the success modal
    fragment.startActivity(
        SuccessModalActivity.createIntent(fragment.getContext(), enrolledAccount, false));
  }
}
