/*
 * When a remote-config task completes, copies the reCAPTCHA site key from remote config into local
 * preferences under recaptcha_api_site_key. A failed task returns early and leaves the stored key
 * unchanged.
 */
package app.home.actions;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.Preferences;

import com.alrenix.mobileapp.ui.home.HomeActivity;

public class RecaptchaConfigListener implements OnCompleteListener<Boolean>  {
  public final HomeActivity activity;
  public final FirebaseRemoteConfig remoteConfig;


  public RecaptchaConfigListener(HomeActivity activity, FirebaseRemoteConfig remoteConfig) {
    this.activity = activity;
    this.remoteConfig = remoteConfig;

  }

  @Override
  public void onComplete(Task<Boolean> task) {
    if (!task.isSuccessful()) {
      return;
    }
    String siteKeyName;
    // The literal is non-empty, so the name always resolves to
    // recaptcha_api_site_key_android_prod.
    if (TextUtils.isEmpty("Prod")) {
      siteKeyName = "recaptcha_api_site_key_android_dev";
    } else {
      siteKeyName = "recaptcha_api_site_key_android_" + "Prod".toLowerCase();
    }

    Context context = activity.getApplicationContext();
    String key = remoteConfig.getString(siteKeyName);
    Preferences.putString(context, "recaptcha_api_site_key", key);
  }
}
