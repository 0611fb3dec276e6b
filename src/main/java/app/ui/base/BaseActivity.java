/*
 * Base activity for the app's screens. Each create and resume reapplies a supported locale, and
 * each resume also checks for a secure lock screen; release builds also mark the window secure. It
 * binds the toolbar views that ActionBarFragment toggles, offers a shared non-cancelable alert,
 * and wraps fragment transactions. Its location helpers check whether location services are on,
 * then either start LocationTracker updates or update the permission state of the MoreFragment in
 * fragment_container.
 */
package app.ui.base;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.FeatureFlags;
import app.core.LocationTracker;
import app.core.auth.KeyguardAuthenticator;

import com.alrenix.mobileapp.ui.more.MoreFragment;
import com.alrenix.mobileapp.R;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// This runs for every view the activity's inflater creates, so portrait orientation is
		// requested again on each inflation, not once.
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return super.onCreateView(parent, name, context, attrs);
	}

	public Toolbar toolbar;

	public TextView titleView;
	public ImageView logoView;
	public TextView subtitleView;
	/**
	 * Keeps checkDeviceSecurity to at most one open security dialog; that dialog's cancel and
	 * dismiss listeners reset it.
	 */
	public boolean dialogShowing = false;

	// Colors the status bar; below API 23 it is always black
	public void setStatusBarColor(int colorRes) {
		Window window = getWindow();
		window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.setStatusBarColor(ContextCompat.getColor(this, colorRes));
		} else {
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.ftBlack));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only when FeatureFlags.releaseFlag is set, FLAG_SECURE keeps the window out of
		// screenshots and non-secure displays.
		if(FeatureFlags.releaseFlag) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		}
		// The locale is applied before super.onCreate, so anything loaded after that call reads
		// the updated configuration.
		Locale currentLocale = getCurrentLocale();
		setLocale(currentLocale);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a language change or a removed lock screen made while away is
		// picked up on return.
		Locale currentLocale = getCurrentLocale();
		setLocale(currentLocale);
		checkDeviceSecurity();
	}

	/**
	 * Returns true when KeyguardAuthenticator reports a secure device. Otherwise it returns false
	 * whether or not a dialog is shown, and the dialog's button opens the system security
	 * settings.
	 */
	public boolean checkDeviceSecurity() {
		KeyguardAuthenticator keyguardAuthenticator = new KeyguardAuthenticator(this);
		if (keyguardAuthenticator.isSecure()) {
			return true;
		} else {
			if(!dialogShowing) {
				dialogShowing = true;
				new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
						.setTitle(R.string.alert_title_device_security)
						.setMessage(R.string.alert_msg_device_security)
						.setPositiveButton(R.string.alert_button_positive_device_security, (dialogInterface, i) ->
								startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0)
						)
						.setOnCancelListener(dialog -> dialogShowing = false)
						.setOnDismissListener(dialog -> dialogShowing = false)
						.show();
			}
			return false;
		}
	}

	public Toolbar setupToolbar() {
		// The views are looked up only while toolbar is null, so a layout without a toolbar is
		// searched again on each call.
		if (toolbar == null) {
			toolbar = findViewById(R.id.toolbar);
			titleView = findViewById(R.id.toolbar_title);
			logoView = findViewById(R.id.toolbar_logo);
			if (toolbar != null) {
				setSupportActionBar(toolbar);

				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// The stock back arrow is tinted with the colour resolved from the theme's
					// back_button attribute before it becomes the up indicator.
					Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(R.attr.back_button, typedValue, true);
					drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
					actionBar.setHomeAsUpIndicator(drawable);
				}
			}
		}

		return toolbar;
	}

	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Entries are matched by language only, so any country variant of these four languages counts
	 * as supported.
	 */
	public static final Locale[] SUPPORTED_LOCALES = new Locale[] {
		Locale.ENGLISH,
		Locale.GERMAN,
		Locale.FRENCH,
		Locale.ITALIAN
	};


	/**
	 * Returns the first supported entry of the user's locale list (a single default locale before
	 * API 24), or English if none is supported. For example, a list of es-ES, de-AT, en-US returns
	 * de-AT, country included.
	 */
	public final Locale getCurrentLocale(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			LocaleList localeList = android.os.LocaleList.getDefault();
			for(int i = 0; i < localeList.size(); i++) {
				if (isSupportedLocale(localeList.get(i))){
					return localeList.get(i);
				}
			}
			return Locale.ENGLISH;
		} else{
			if (isSupportedLocale(Locale.getDefault())){
				return Locale.getDefault();
			}
			return Locale.ENGLISH;
		}
	}

	public final boolean isSupportedLocale(Locale locale){
		for (Locale supportedLocale: SUPPORTED_LOCALES) {
			if(locale.getLanguage().equals(supportedLocale.getLanguage())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Because the dialog is non-cancelable, it closes only through the OK listener; passing
	 * dismissDialog makes OK simply close it.
	 */
	public void showAlert(@StringRes int title, @NonNull String message, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this, R.style.FtAppTheme_Dialog_Alert)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener)
				.create()
				.show();
	}

	public static void dismissDialog(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}

	// ================== NAVIGATION ==================

	public void replaceWithAnimation(@IdRes int fragmentContainer, Fragment
			fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(
						R.anim.slide_in_right,
						R.anim.slide_out_left,
						R.anim.slide_in_left,
						R.anim.slide_out_right
				)
				.replace(fragmentContainer, fragment)
				.commit();
	}

	public void addFragment(@IdRes int fragmentContainer, Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.add(fragmentContainer, fragment)
				.commit();
	}

	public void replaceFragment(@IdRes int fragmentContainer,
								   Fragment fragment, Boolean safe) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction()
				.replace(fragmentContainer, fragment);

		// commitAllowingStateLoss does not throw when the activity state is already saved; a null
		// safe throws NullPointerException when it is unboxed.
		if (safe) {
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			fragmentTransaction.commit();
		}
	}

    /**
     * The configuration is updated only when the current primary locale differs. Locale equality
     * includes the country, so de-AT against de still triggers an update.
     */
    public final void setLocale(Locale newLocale) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if( !config.getLocales().get(0).equals(newLocale)) {
                Locale.setDefault(newLocale);
                config.setLocale(newLocale);
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
            else { newLocale.getLanguage();
            }
        }

        else{
            // single language
            if( ! config.locale.equals(newLocale) ) {
                config.locale = newLocale;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
            else { newLocale.getLanguage();
            }
        }
    }

	/**
	 * From API 28 it asks LocationManager directly. Earlier versions read the LOCATION_MODE
	 * setting, treating a missing value as off and any other mode as on.
	 */
	public Boolean isLocationEnabled(Context context)  {
		// This is a new method provided in API 28
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if(lm.isLocationEnabled())
				return true;
			else return false;
		} else {
			// This was deprecated in API 28
			int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
					Settings.Secure.LOCATION_MODE_OFF);
			if((mode == Settings.Secure.LOCATION_MODE_OFF))
				return false;
			else return true;
		}
	}

	/**
	 * When LocationTracker.priority is 1, this starts updates if location is on and records
	 * LOCATION_ERROR otherwise. In any other case it only adjusts a MoreFragment currently in
	 * fragment_container.
	 */
	public void handleLocationSettings(Activity activity){
		LocationTracker.getInstance(getApplicationContext(), this);
		if(LocationTracker.priority == 1) {
			if(isLocationEnabled(getApplicationContext())){
				LocationTracker.getInstance(getApplicationContext(),activity).requestLocationUpdates();
			}
			else{
				LocationTracker.getInstance(getApplicationContext(),activity);
				LocationTracker.errorCode = LocationTracker.LOCATION_ERROR;
			}
		}
		else{
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (currentFragment instanceof MoreFragment) {
				MoreFragment moreFragment = (MoreFragment) currentFragment;
				if(moreFragment != null) {
					// Only states 1 and 2 change. Location on sets 1; location off sets 4, and the
					// alert shows only when coming from 2. For example, state 2 with location off
					// shows the alert and ends at 4.
					if (moreFragment.permissionState == 1 || (moreFragment.permissionState == 2)) {
						if (isLocationEnabled(getApplicationContext())) {
							moreFragment.permissionState = 1;
						} else {
							if (moreFragment.permissionState == 2) {
								moreFragment.showGeofencingAlert(R.string.geofencing_enable_alert_message_location_services);
							}
							moreFragment.permissionState = 4;
						}
						moreFragment.refreshAdapter();
					}
				}
			}
		}
	}

}
