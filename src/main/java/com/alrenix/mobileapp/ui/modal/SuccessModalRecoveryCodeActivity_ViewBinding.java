package com.alrenix.mobileapp.ui.modal;

import android.view.View;
import android.widget.TextView;

import b.b.b_2;
import b.b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class SuccessModalRecoveryCodeActivity_ViewBinding implements Unbinder {
    public SuccessModalRecoveryCodeActivity_ViewBinding(SuccessModalRecoveryCodeActivity target, View view) {
        target.recoveryCodeTitleView = c_2.b(view, R.id.status_recovery_code_title, "field 'recoveryCodeTitleView'", TextView.class);
        target.recoveryCodeView = c_2.b(view, R.id.status_recovery_code, "field 'recoveryCodeView'", TextView.class);
        // One view lookup serves both the dismissButton field and its click handler.
        View view2 = c_2.a(view, R.id.modal_success_continue, "field 'dismissButton' and method 'onContinueClick'");
        target.dismissButton = c_2.a(view2, R.id.modal_success_continue, "field 'dismissButton'", MaterialButton.class);
        view2.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                // Continue only finishes the activity.
                target.onContinueClick();
            }
        });
    }

    public void unbind() {
    }
}
