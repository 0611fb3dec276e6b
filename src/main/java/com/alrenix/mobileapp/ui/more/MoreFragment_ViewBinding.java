/*
 * Binds MoreFragment's views from a view tree: it sets the version label and looks up the logo
 * image without storing it, and unbind releases nothing.
 */
package com.alrenix.mobileapp.ui.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alrenix.mobileapp.R;

public class MoreFragment_ViewBinding implements Unbinder {

    public MoreFragment_ViewBinding(MoreFragment fragment, View source) {
        fragment.version = Utils.findRequiredViewAsType(source, R.id.more_version, "field 'version'",
                                                     TextView.class);
        // The logo lookup is done only for its check that a view with this id and type exists.
        Utils.findRequiredViewAsType(source, R.id.more_ftr_logo,
                                                       "field 'ftrLogoView'",
                                                       ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
