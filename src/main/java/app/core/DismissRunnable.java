/*
 * Runnable that dismisses the given SafeProgressDialog when run, for example when posted to a
 * handler.
 */
package app.core;

/**
 * Handler for scheduled dialog dismiss
 */
public class DismissRunnable implements Runnable {

  public final SafeProgressDialog dialog;

  public DismissRunnable(SafeProgressDialog dialog) {
    this.dialog = dialog;
  }

  @Override public void run() {
    dialog.dismiss();
  }
}
