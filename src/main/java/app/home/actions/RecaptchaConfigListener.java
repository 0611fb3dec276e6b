package app.home.actions;

import android.content.Context;
import android.text.TextUtils;

import c.d.a.b.q.c_2;
import c.d.a.b.q.g_2;
import c.d.b.y.f_2;
import c.d.b.y.n.m;

import app.core.Preferences;

import com.alrenix.mobileapp.ui.home.HomeActivity;

/**
 * When the remote config task completes, this stores the reCAPTCHA site key in preferences.
 */
public class RecaptchaConfigListener implements c_2<Boolean>  {
  public final HomeActivity activity;
  public final f_2 remoteConfig;


  public RecaptchaConfigListener(HomeActivity activity, f_2 remoteConfig) {
    this.activity = activity;
    this.remoteConfig = remoteConfig;

  }

  @Override
  public void a(g_2<Boolean> task) {
    // A failed task leaves the stored key unchanged.
    if (!task.d()) {
      return;
    }
    String siteKeyName;
    // "Prod" is never empty, so the name is always "recaptcha_api_site_key_android_prod".
    if (TextUtils.isEmpty("Prod")) {
      siteKeyName = "recaptcha_api_site_key_android_dev";
    } else {
      siteKeyName = "recaptcha_api_site_key_android_" + "Prod".toLowerCase();
    }

    Context context = activity.getApplicationContext();
    m handler = remoteConfig.g;
    // Lookup order is handler.c, then handler.d, then "", so a key is always written.
    String key = m.a(handler.c, siteKeyName);
    if (key != null) {
      handler.a(siteKeyName, m.a(handler.c));
    } else {
      key = m.a(handler.d, siteKeyName);
      if (key == null) {
        key = "";
      }
    }
    Preferences.putString(context, "recaptcha_api_site_key", key);
  }
}
