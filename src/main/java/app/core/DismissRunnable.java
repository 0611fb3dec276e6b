package app.core;

/**
 * Handler for scheduled dialog dismiss
 */
public class DismissRunnable implements Runnable {

  public final SafeProgressDialog uiNotification;

  public DismissRunnable(SafeProgressDialog uiNotification) {
    this.uiNotification = uiNotification;
  }

  /**
   * Lets a delayed post dismiss this dialog later, on the handler's thread.
   */
  @Override public void run() {
    uiNotification.dismiss();
  }
}
