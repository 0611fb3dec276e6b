/*
 * Web view client for the licenses screen that, on a load error or an SSL error, replaces the
 * activity's web view content with a blank page.
 */
package app.ui.license;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrenix.mobileapp.ui.more.OssLicensesActivity;

/**
 * Overridden to clear the page when loading fails
 */
public class OssWebViewClient extends WebViewClient {

    public final OssLicensesActivity activity;

    public OssWebViewClient(OssLicensesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        java.util.Objects.requireNonNull(activity);
    }

    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Loading about:blank clears whatever partial or error page was shown.
        activity.webView.loadUrl("about:blank");
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base handler cancels the load, so nothing is shown from a failed certificate check;
        // the blank page then clears the view.
        super.onReceivedSslError(view, handler, error);
        activity.webView.loadUrl("about:blank");
    }
}
