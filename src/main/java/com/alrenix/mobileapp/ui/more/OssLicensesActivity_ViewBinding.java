/*
 * Sets OssLicensesActivity's web view from a given view tree; unbind clears nothing.
 */
package com.alrenix.mobileapp.ui.more;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrenix.mobileapp.R;

public class OssLicensesActivity_ViewBinding implements Unbinder {

    public OssLicensesActivity_ViewBinding(OssLicensesActivity target, View source) {
        // The lookup requires a WebView with this id in the layout.
        target.webView = Utils.findRequiredViewAsType(source, R.id.oss_web_view, "field 'webView'",
                                                    WebView.class);
    }

    @Override
    public void unbind() {
    }
}
