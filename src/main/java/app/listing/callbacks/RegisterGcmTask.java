/*
 * Refreshes the push-messaging token off the main thread, using the application context of the
 * owning consumer's fragment.
 */
package app.listing.callbacks;

import android.os.AsyncTask;

import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;

public class RegisterGcmTask extends AsyncTask<Void, Void, Void> {

  public final AccountStatusConsumer owner;

  public RegisterGcmTask(AccountStatusConsumer owner) {
    this.owner = owner;
  }

  @Override
  public Void doInBackground(Void... params) {
    // The fragment must still have a context when the task runs, because its application context
    // is read here.
    FTFirebaseMessagingService.refreshToken(
        owner.fragment.getContext().getApplicationContext());
    return null;
  }
}
