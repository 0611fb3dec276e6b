package com.alrenix.mobileapp.ui.modal;

import android.view.View;
import android.widget.TextView;

import b.b.b_2;
import b.b.c_2;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class AttentionModalActivity_ViewBinding implements Unbinder {
    public AttentionModalActivity_ViewBinding(AttentionModalActivity target, View view) {
        target.messageView = c_2.b(view, R.id.modal_status_message, "field 'messageView'", TextView.class);
        // Each button view is looked up once and used for both its field and its click handler.
        View view2 = c_2.a(view, R.id.modal_attention_go_back, "field 'goBackButton' and method 'goBack'");
        target.goBackButton = c_2.a(view2, R.id.modal_attention_go_back, "field 'goBackButton'", MaterialButton.class);
        view2.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                // Delegates to the activity, so the result codes are set there.
                target.goBack();
            }
        });
        View view3 = c_2.a(view, R.id.modal_attention_proceed, "field 'proceedButton' and method 'proceed'");
        target.proceedButton = c_2.a(view3, R.id.modal_attention_proceed, "field 'proceedButton'", MaterialButton.class);
        view3.setOnClickListener(new b_2() {
            @Override
            public void a(View clickedView) {
                // Proceeding returns RESULT_OK together with the token.
                target.proceed();
            }
        });
    }

    public void unbind() {
    }
}
