/*
 * Shows queued ApiMessage objects one at a time as indefinite snackbars on a view. It registers
 * itself as each snackbar's callback, so dismissing one calls showNext for the next; showNext must
 * be called once to start the chain. Only "banner" messages are shown, coloured by level. Their
 * text comes from AppState.errorMessages when the message code has an entry there, and from the
 * server otherwise.
 */
package app.core;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.device.AppState;

import com.alrenix.mobileapp.model.ApiMessage;
import com.google.android.material.snackbar.Snackbar;
import com.alrenix.mobileapp.R;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class SnackbarQueue extends Snackbar.Callback {
    public Snackbar snackbar;
    public View view;

    public Queue<ApiMessage> messages;
    public int shownCount;
    /**
     * showNext reads this as the total in the "[n/total]" prefix; the constructor does not set it.
     */
    public int queueSize;

    public SnackbarQueue(View view) {
        this.view = view;
        messages = new LinkedList<>();
        shownCount = 0;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        this.showNext();
    }

    public static Snackbar show(View view, String message, int duration,
                                View.OnClickListener listener, int color) {
        Resources resources = view.getContext().getResources();
        Snackbar snackbar = Snackbar.make(view, message, duration);
        View snackbarView = snackbar.getView();

        if (null != listener) {
            snackbarView.setOnClickListener(listener);
        }

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setTextColor(resources.getColor(R.color.ftWhite));
        snackbarView.setBackgroundColor(color);

        snackbar.show();

        return snackbar;
    }

    public final void showNext() {
        // If the view is detached, nothing is polled and the chain stops until showNext is called
        // again.
        if (androidx.core.view.ViewCompat.isAttachedToWindow(view)) {
            ApiMessage apiMessage = this.messages.poll();
            // The counter advances on every call, including polls that return null and polls that
            // skip a non-banner message.
            this.shownCount++;
            int total = this.queueSize;

            Resources resources = view.getContext().getResources();

            Snackbar snackbar = null;

            if (apiMessage != null) {
                int color;
                // Unknown levels, like "error", get purple; getLevel() and getType() must be
                // non-null for toLowerCase.
                switch (apiMessage.getLevel().toLowerCase()) {
                    case "info":
                        color = resources.getColor(R.color.ftGreen);
                        break;
                    case "warning":
                        color = resources.getColor(R.color.colorMessageWarning);
                        break;
                    case "error":
                    // fall through
                    default:
                        color = resources.getColor(R.color.ftPurple);
                        break;
                }

                switch (apiMessage.getType().toLowerCase()) {
                    case "banner":
                        String message = null;

                        // A code found in AppState.errorMessages selects a local string resource,
                        // and such messages never get the counter prefix.
                        for (Map.Entry<Integer, Integer> entry : AppState.errorMessages.entrySet()) {
                            if (apiMessage.getCode() == entry.getKey()) {
                                message = resources.getString(entry.getValue());
                            }
                        }

                        if (TextUtils.isEmpty(message)) {
                            message = apiMessage.getMessage();
                            // With queueSize 3 and the second message, the text becomes "[2/3]
                            // message"; with a total of 0 or 1, no prefix is added.
                            if (total > 1) {
                                message = String.format("[%s/%s] %s", this.shownCount, total,
                                        apiMessage.getMessage());
                            }

                        }

                        snackbar = show(view, message, Snackbar.LENGTH_INDEFINITE,
                                null, color);
                        snackbar.addCallback(this);

                        break;
                    default:
                        // Only banners show, so the next message follows at once.
                        showNext();
                        return;
                }
            }

            // Once the queue is empty, the field is set to null.
            this.snackbar = snackbar;
        }
    }
}
