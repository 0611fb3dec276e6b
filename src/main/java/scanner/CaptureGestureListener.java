/*
 * Forwards a confirmed single tap, in raw screen coordinates, to the barcode listener, and falls
 * back to the default handling when the listener returns false.
 */
package scanner;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes a single tap on the preview to the listener.
 */
public class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
    public BarcodeUpdateListener listener;

    public CaptureGestureListener(BarcodeUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return listener.onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
    }
}
