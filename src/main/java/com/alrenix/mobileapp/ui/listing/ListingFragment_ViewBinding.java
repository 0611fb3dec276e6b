package com.alrenix.mobileapp.ui.listing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.b.b_2;
import b.b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class ListingFragment_ViewBinding implements Unbinder {
    public ListingFragment_ViewBinding(ListingFragment target, View view) {
        target.listingEmptyLayout = c_2.b(view, R.id.listing_empty_layout, "field 'listingEmptyLayout'", LinearLayout.class);
        target.listingEmptyTitleView = c_2.b(view, R.id.listing_title_text, "field 'listingEmptyTitleView'", TextView.class);
        // The same view serves as the button field and carries the click handler for
        // onClickAddAccount.
        View view2 = c_2.a(view, R.id.add_account_button, "field 'addAccountButton' and method 'onClickAddAccount'");
        target.addAccountButton = c_2.a(view2, R.id.add_account_button, "field 'addAccountButton'", MaterialButton.class);
        view2.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                // The listener is null after A() runs, and clicks are then dropped rather than
                // throwing.
                if (target.listener != null) {
                    target.listener.onAddAccountClick();
                }
            }
        });
        target.listingE2EAppTitle = c_2.b(view, R.id.listing_e2e_app_title, "field 'listingE2EAppTitle'", TextView.class);
    }

    /**
     * Empty, so bound fields keep their views after unbind.
     */
    public void unbind() {
    }
}
