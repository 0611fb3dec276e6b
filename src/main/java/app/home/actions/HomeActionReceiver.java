/*
 * Reacts to app-wide broadcasts for one home screen by switching on the intent action. An unenrol
 * refreshes the account listing, and an approval request asks the shared approval queue to show
 * its next item. An outdated-app notice offers a store update, and an info message passes the
 * extras to the activity. Any other action falls through the switch and does nothing.
 */
package app.home.actions;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import app.approve.queue.ApproveQueue;
import app.core.SnackbarQueue;
import app.lifecycle.ForegroundTracker;

import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.R;
import com.google.android.material.snackbar.Snackbar;

public class HomeActionReceiver extends BroadcastReceiver {

  public final HomeActivity activity;

  public HomeActionReceiver(HomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    switch (intent.getAction()) {
      case "com.swisscom.mobileid.action.ACCOUNT_UNENROLL_MESSAGE":
        activity.refreshListing(false);
        break;
      case "com.swisscom.mobileid.action.APPROVE_MESSAGE":
        // Approvals are surfaced only while the foreground tracker reports the app as resumed;
        // otherwise this broadcast shows nothing.
        if (ForegroundTracker.getInstance().isResumed()) {
          ApproveQueue.getInstance().tryShowNext(activity);
        }
        break;

      case "com.swisscom.mobileid.action.APP_OUTDATED":
        HomeActivity home = activity;
        String url = "market://details?id=" + home.getApplicationContext().getPackageName();
        View view = home.findViewById(R.id.fragment_container);
        UpdateClickListener listener = new UpdateClickListener(home, url);
        Resources resources = view.getContext().getResources();
        SnackbarQueue.show(view,
            view.getContext().getResources().getString(R.string.app_update_snackbar_text),
            Snackbar.LENGTH_INDEFINITE, listener, resources.getColor(R.color.ftPurple));
        // the update dialog is only shown once
        if (home.updateDialog == null) {
          // The dialog is kept in the activity's field, so later broadcasts to the same activity
          // skip this block while the field is set.
          DialogInterface.OnClickListener onUpdateClick =
              (dialog, which) -> home.openUrl(url, dialog, which);
          home.updateDialog = new AlertDialog.Builder(home, R.style.FtAppTheme_Dialog_Alert)
              .setTitle(R.string.app_update_dialog_title)
              .setMessage(R.string.app_update_dialog_message)
              .setPositiveButton(R.string.app_update_dialog_button, onUpdateClick).show();
        }
        break;

      case "com.swisscom.mobileid.action.INFO_MESSAGE":
        activity.showMessageFromExtras(intent.getExtras());
        break;
    }
  }
}
