/*
 * Progress dialog whose cancel first clears every pending callback and message on one shared
 * static handler, then cancels as usual.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Overridden progress dialog that handles cancellations
 */
public class SafeProgressDialog extends ProgressDialog {
  public static Handler handler = new Handler();

  public SafeProgressDialog(Context context, int theme) {
    super(context, theme);
  }

  @Override public void cancel() {
    // The null token removes everything queued on this handler, including work posted for other
    // dialogs.
    handler.removeCallbacksAndMessages(null);

    super.cancel();
  }

}
