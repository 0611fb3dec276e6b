/*
 * Shows the open-source license text: onCreate binds the views and sets up the toolbar with a
 * visible title, no logo and an up arrow, and onPostCreate loads a bundled HTML file into the web
 * view through OssWebViewClient.
 */
package com.alrenix.mobileapp.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.ui.base.BaseActivity;
import app.ui.license.OssWebViewClient;

import com.alrenix.mobileapp.R;

public class OssLicensesActivity extends BaseActivity {
    @BindView(R.id.oss_web_view)
    public WebView webView;

    public static Intent newIntent(Context context) {
        return new Intent(context, OssLicensesActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_licenses);

        // Binding must come first so that webView is set before onPostCreate uses it.
        ButterKnife.bind(this);
        setupToolbar();
        titleView.setText(R.string.acknowledgements);

        // When binding leaves the inherited logo view null, it is looked up by id so that hiding
        // it below does not fail.
        if (logoView == null) {
            logoView = findViewById(R.id.toolbar_logo);
        }
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        // The built-in action bar title is turned off because the custom titleView shows the text.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The client is set before loadUrl so it handles this first page load.
        webView.setWebViewClient(new OssWebViewClient(this));
        // The page is read from the app's assets folder, not from the network.
        webView.loadUrl("file:///android_asset/oss_licenses.html");
    }
}
