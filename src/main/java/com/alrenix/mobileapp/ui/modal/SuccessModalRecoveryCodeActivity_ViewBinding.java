/*
 * Binds the recovery-code title, the code view and the continue button, and sends debounced taps
 * on the button to onContinueClick. A view that is missing or of the wrong type makes the lookup
 * throw.
 */
package com.alrenix.mobileapp.ui.modal;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class SuccessModalRecoveryCodeActivity_ViewBinding implements Unbinder {
    public SuccessModalRecoveryCodeActivity_ViewBinding(SuccessModalRecoveryCodeActivity target, View view) {
        target.recoveryCodeTitleView = Utils.findRequiredViewAsType(view, R.id.status_recovery_code_title, "field 'recoveryCodeTitleView'", TextView.class);
        target.recoveryCodeView = Utils.findRequiredViewAsType(view, R.id.status_recovery_code, "field 'recoveryCodeView'", TextView.class);
        View view2 = Utils.findRequiredView(view, R.id.modal_success_continue, "field 'dismissButton' and method 'onContinueClick'");
        target.dismissButton = Utils.castView(view2, R.id.modal_success_continue, "field 'dismissButton'", MaterialButton.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onContinueClick();
            }
        });
    }

    public void unbind() {
    }
}
