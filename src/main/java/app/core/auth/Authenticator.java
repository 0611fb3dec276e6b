/*
 * Base authenticator with no real check: it reports itself unavailable and insecure and calls the
 * success callback at once. The subclasses override authenticate and store both callbacks in the
 * public fields.
 */
package app.core.auth;

import app.ui.base.BaseActivity;

public class Authenticator {
    public BaseActivity activity;
    public ResultCallback successCallback;
    public ResultCallback cancelCallback;

    public interface ResultCallback {
        void onResult();
    }

    public Authenticator(BaseActivity activity) {
        this.activity = activity;
    }

    public void cancel() {}

    public boolean isAvailable() {
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    public void authenticate(ResultCallback successCallback, ResultCallback cancelCallback)
        throws UnsupportedOperationException {
        successCallback.onResult();
    }
}
