/*
 * Fills CountryCodesActivity's search view and list view from the layout by id. ButterKnife's
 * findRequiredViewAsType throws if either view is absent or of another type. unbind does nothing.
 */
package com.alrenix.mobileapp.ui.enrolment;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.alrenix.mobileapp.R;

public class CountryCodesActivity_ViewBinding implements Unbinder {

    public CountryCodesActivity_ViewBinding(CountryCodesActivity target, View source) {
        target.searchView = Utils.findRequiredViewAsType(source, R.id.country_codes_search_view,
                "field 'searchView'", SearchView.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.country_codes_listview,
                "field 'listView'", ListView.class);
    }

    @Override
    public void unbind() {
    }
}
