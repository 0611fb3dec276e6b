/*
 * Fills the three status views of the login result screen and sends debounced taps on the dismiss
 * view to onDismissClick. The dismiss view itself is not kept in a field.
 */
package com.alrenix.mobileapp.ui.modal;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.alrenix.mobileapp.R;

public class LoginStatusModalActivity_ViewBinding implements Unbinder {
    public LoginStatusModalActivity_ViewBinding(LoginStatusModalActivity target, View view) {
        target.statusTopLayout = Utils.findRequiredViewAsType(view, R.id.modal_status_top_layout, "field 'statusTopLayout'", FrameLayout.class);
        target.statusImage = Utils.findRequiredViewAsType(view, R.id.modal_status_image, "field 'statusImage'", ImageView.class);
        target.statusTitle = Utils.findRequiredViewAsType(view, R.id.modal_status_title, "field 'statusTitle'", TextView.class);
        Utils.findRequiredView(view, R.id.modal_status_dismiss, "method 'onDismissClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onDismissClick();
            }
        });
    }

    public void unbind() {
    }
}
