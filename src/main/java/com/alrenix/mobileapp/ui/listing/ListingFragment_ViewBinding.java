/*
 * Looks up the four views that ListingFragment binds and stores them in its public fields; a
 * missing view or one of the wrong type makes the lookup throw. The add-account button gets a
 * debouncing click listener that forwards taps to the fragment's ListingListener.
 */
package com.alrenix.mobileapp.ui.listing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class ListingFragment_ViewBinding implements Unbinder {
    public ListingFragment_ViewBinding(ListingFragment target, View view) {
        target.listingEmptyLayout = Utils.findRequiredViewAsType(view, R.id.listing_empty_layout, "field 'listingEmptyLayout'", LinearLayout.class);
        target.listingEmptyTitleView = Utils.findRequiredViewAsType(view, R.id.listing_title_text, "field 'listingEmptyTitleView'", TextView.class);
        // The button is fetched once as a plain View, so the same reference gets both the typed
        // field and the click listener.
        View view2 = Utils.findRequiredView(view, R.id.add_account_button, "field 'addAccountButton' and method 'onClickAddAccount'");
        target.addAccountButton = Utils.castView(view2, R.id.add_account_button, "field 'addAccountButton'", MaterialButton.class);
        // The debouncing listener ignores a second tap that arrives before the first has been
        // handled, so a double tap doesn't call onAddAccountClick twice.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // The listener is null after onDetach() runs, and clicks are then dropped rather than
                // throwing.
                if (target.listener != null) {
                    target.listener.onAddAccountClick();
                }
            }
        });
        target.listingE2EAppTitle = Utils.findRequiredViewAsType(view, R.id.listing_e2e_app_title, "field 'listingE2EAppTitle'", TextView.class);
    }

    public void unbind() {
    }
}
