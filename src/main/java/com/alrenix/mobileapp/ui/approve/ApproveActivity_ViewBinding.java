/*
 * Finds the approve screen's views by id, stores them in the activity's fields, and wires its two
 * buttons to handleSessionAction. Each button first writes the decision into the shared
 * session.state, and handleSessionAction then reads it from there.
 */
package com.alrenix.mobileapp.ui.approve;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.approve.queue.PendingSession;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrenix.mobileapp.R;

public class ApproveActivity_ViewBinding implements Unbinder {
    public ApproveActivity_ViewBinding(final ApproveActivity target, View source) {
        // Each lookup throws if the layout lacks the id, so a missing view fails at bind time
        // rather than later.
        target.serviceImage =
            Utils.findRequiredViewAsType(source, R.id.approve_service_image, "field 'serviceImage'", ImageView.class);
        target.username = Utils.findRequiredViewAsType(source, R.id.approve_username, "field 'username'", TextView.class);
        target.approveDtbd =
            Utils.findRequiredViewAsType(source, R.id.approve_dtbd, "field 'approveDtbd'", TextView.class);
        target.progressBar =
            Utils.findRequiredViewAsType(source, R.id.approve_progress, "field 'progressBar'", ProgressBar.class);
        target.dateLabel = Utils.findRequiredViewAsType(source, R.id.approve_date, "field 'dateLabel'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.approve_accept_button, "field 'approveButton' and method " +
            "'onAcceptClick'");
        target.approveButton =
            Utils.castView(view, R.id.approve_accept_button, "field 'approveButton'", LinearLayout.class);
        // Accept always overwrites the state with APPROVE; the debouncing listener ignores rapid
        // repeat taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                PendingSession session = target.session;
                session.state = PendingSession.SessionOutcome.APPROVE;
                target.handleSessionAction(target, session);
            }
        });
        target.declineButtonText = Utils.findRequiredViewAsType(source, R.id.approve_decline_button_text,
            "field 'declineButtonText'", TextView.class);
        target.acceptButtonText = Utils.findRequiredViewAsType(source, R.id.approve_accept_button_text,
            "field 'acceptButtonText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.approve_decline_button, "method 'onDeclineClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                PendingSession session = target.session;
                PendingSession.SessionOutcome outcome = session.state;
                // keep a fraud / no-fraud decision made before, otherwise start the reject flow
                if ( outcome != PendingSession.SessionOutcome.REJECT_FRAUD &&
                    PendingSession.SessionOutcome.REJECT_NO_FRAUD != outcome ) {
                    // handleSessionAction turns REJECT_INITIAL into REJECT_NO_FRAUD before the
                    // reply is sent.
                    session.state = PendingSession.SessionOutcome.REJECT_INITIAL;
                }

                target.handleSessionAction(target, target.session);
            }
        });
    }

    /**
     * Leaves the bound fields and click listeners in place.
     */
    public void unbind() {}
}
