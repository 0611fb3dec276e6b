package app.ui.more.link;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ClickableSpan that draws the location settings link underlined and colored
 */
public class UnderlinedLinkSpan extends ClickableSpan {

    /**
     * The adapter argument is not kept; clicks are handled by the text view's own listener.
     */
    public UnderlinedLinkSpan(MoreAdapter adapter) {
    }

    @Override public void updateDrawState(TextPaint drawState) {
        super.updateDrawState(drawState);
        drawState.setUnderlineText(true);
        // Replaces the link colour from the base draw state with a fixed colour.
        drawState.setColor(Color.parseColor("#009591"));
    }

    @Override public void onClick(View widget) { /* Do nothing. Click is handled by the text view's listener */
    }
}
