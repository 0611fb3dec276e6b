/*
 * Drives the host BaseActivity's toolbar and alert dialog from inside a fragment. showLogo
 * switches the toolbar from title to logo, and showError opens a non-cancelable alert whose OK
 * button only dismisses it.
 */
package app.ui.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.alrenix.mobileapp.R;

public class ActionBarFragment extends Fragment {

	public void showLogo() {
		BaseActivity activity = (BaseActivity) getActivity();
		// setupToolbar runs first so that titleView is bound before it is hidden.
		activity.setupToolbar();
		if (activity.logoView == null) {
			activity.logoView = activity.findViewById(R.id.toolbar_logo);
		}
		activity.logoView.setVisibility(View.VISIBLE);
		activity.titleView.setVisibility(View.GONE);
	}

	public void showError(@StringRes int errorTitleResId, @NonNull String
			message) {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity == null) {
			return;
		}
		activity.showAlert(errorTitleResId, message, BaseActivity::dismissDialog);
	}
}
