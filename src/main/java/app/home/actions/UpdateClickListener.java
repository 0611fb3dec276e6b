package app.home.actions;

import android.view.View;

import com.alrenix.mobileapp.ui.home.HomeActivity;

/**
 * Action of the app-update snackbar: opens the store page of the app.
 */
public class UpdateClickListener implements View.OnClickListener {

    public final HomeActivity home;
    public final String url;

    public UpdateClickListener(HomeActivity home, String url) {
        this.home = home;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        home.openUrl(url, null, 0);
    }
}
