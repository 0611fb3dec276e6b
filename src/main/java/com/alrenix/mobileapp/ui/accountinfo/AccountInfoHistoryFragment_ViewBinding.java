/*
 * Binds the two history fragment view fields from the inflated root using ButterKnife's
 * required-view lookup, which fails with the given field description if an id is missing or has
 * another type. unbind is empty, so the fields keep their views after unbinding.
 */
package com.alrenix.mobileapp.ui.accountinfo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.alrenix.mobileapp.R;

public class AccountInfoHistoryFragment_ViewBinding implements Unbinder {

    public AccountInfoHistoryFragment_ViewBinding(AccountInfoHistoryFragment fragment,
            View source) {

        fragment.historyEmptyLayout = Utils
                .findRequiredViewAsType(source, R.id.account_info_history_empty_layout, "field 'historyEmptyLayout'", LinearLayout.class);
        fragment.historyEmptyViewTitle = Utils
                .findRequiredViewAsType(source, R.id.account_info_history_title_text, "field 'historyEmptyViewTitle'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
