/*
 * Shows a two-button modal and reports the choice to the activity that started it. Go back returns
 * RESULT_CANCELED with an empty intent, and proceed returns RESULT_OK carrying the token the
 * activity was started with. createIntent stores that token under the key that onCreate reads.
 */
package com.alrenix.mobileapp.ui.modal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.ui.base.BaseActivity;
import app.core.DeviceKeys;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class AttentionModalActivity extends BaseActivity {

  private final static String IN_APP_TOKEN = "in_app_token";

  public static Intent createIntent(final Context context,
                                    final String inAppToken) {
    Intent intent = new Intent(context, AttentionModalActivity.class);
    intent.putExtra(IN_APP_TOKEN, inAppToken);
    return intent;
  }

  /**
   * Read from the intent in onCreate and null if the extra was absent; proceed hands it back
   * unchanged.
   */
  public String inAppToken;

  @BindView(R.id.modal_status_message)
  public TextView messageView;
  @BindView(R.id.modal_attention_go_back)
  public MaterialButton goBackButton;
  @BindView(R.id.modal_attention_proceed)
  public MaterialButton proceedButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_attention_modal);
    ButterKnife.bind(this);

    // no toolbar for this activity

    inAppToken = getIntent().getStringExtra(IN_APP_TOKEN);

    messageView.setTypeface(DeviceKeys.getBoldTypeface(this));
    goBackButton.setTypeface(DeviceKeys.getDefaultTypeface(this));
    proceedButton.setTypeface(DeviceKeys.getDefaultTypeface(this));
  }

  @OnClick(R.id.modal_attention_go_back)
  void goBack() {
    // An empty intent is still passed, so the caller's result data is not null even on cancel.
    setResult(Activity.RESULT_CANCELED, new Intent());
    this.finish();
  }

  @OnClick(R.id.modal_attention_proceed)
  void proceed() {
    final Intent intent = new Intent();
    // Returns the token under the same key it arrived with, so the caller reads it back with
    // IN_APP_TOKEN.
    intent.putExtra(IN_APP_TOKEN, inAppToken);
    setResult(Activity.RESULT_OK, intent);
    this.finish();
  }
}
