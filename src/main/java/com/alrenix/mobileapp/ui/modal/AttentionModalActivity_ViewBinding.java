/*
 * Binds the message view and both buttons of the attention modal, then wires each button through a
 * debouncing listener: go back calls goBack and proceed calls proceed. Debouncing keeps a rapid
 * second tap from calling finish and setResult again.
 */
package com.alrenix.mobileapp.ui.modal;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.button.MaterialButton;
import com.alrenix.mobileapp.R;

public class AttentionModalActivity_ViewBinding implements Unbinder {
    public AttentionModalActivity_ViewBinding(AttentionModalActivity target, View view) {
        target.messageView = Utils.findRequiredViewAsType(view, R.id.modal_status_message, "field 'messageView'", TextView.class);
        View view2 = Utils.findRequiredView(view, R.id.modal_attention_go_back, "field 'goBackButton' and method 'goBack'");
        target.goBackButton = Utils.castView(view2, R.id.modal_attention_go_back, "field 'goBackButton'", MaterialButton.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.goBack();
            }
        });
        // Fetched as a plain View first so the same reference serves the typed field and the
        // listener, as with the go-back button.
        View view3 = Utils.findRequiredView(view, R.id.modal_attention_proceed, "field 'proceedButton' and method 'proceed'");
        target.proceedButton = Utils.castView(view3, R.id.modal_attention_proceed, "field 'proceedButton'", MaterialButton.class);
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.proceed();
            }
        });
    }

    public void unbind() {
    }
}
