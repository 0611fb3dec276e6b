/*
 * Draws a green, 4-pixel outline around the barcode its tracker last stored, mapping the box from
 * frame coordinates onto the overlay. The tracker writes the barcode while draw reads it.
 */
package scanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.alrenix.qr.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box of one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    /**
     * Volatile because the tracker replaces it outside of drawing; while it is null, draw paints
     * nothing.
     */
    public volatile Barcode barcode;
    public final Paint paint = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode b = barcode;
        if (b == null) return;
        RectF rect = new RectF(b.getBoundingBox());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // Min and max keep left no greater than right, even when translateX reverses their order.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top *= overlay.getHeightScaleFactor();
        rect.bottom *= overlay.getHeightScaleFactor();
        canvas.drawRect(rect, paint);
    }
}
