/*
 * Shows a screen the user cannot leave through its dialog. onCreate puts the launch-screen
 * drawable behind the window and opens an alert whose only button re-opens it.
 */
package com.alrenix.mobileapp.ui.blocking;

import android.app.AlertDialog;
import android.os.Bundle;

import butterknife.ButterKnife;

import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.R;

public class AppBlockedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        getWindow().setBackgroundDrawableResource(R.drawable.launch_screen_light);

        showBlockedDialog();
    }

    // The dialog cannot be cancelled; confirming it shows it again.
    public final void showBlockedDialog() {
        new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
                .setTitle(getString(R.string.app_blocked_title))
                .setMessage(R.string.app_blocked_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The confirmed dialog is dismissed before the new one is built, so only one
                    // copy is on screen at a time.
                    dialog.dismiss();
                    showBlockedDialog();
                })
                .create()
                .show();
    }
}
