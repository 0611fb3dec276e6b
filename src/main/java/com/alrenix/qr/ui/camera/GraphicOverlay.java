package com.alrenix.qr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and remove them, triggering
 * the appropriate drawing and invalidation within the view.
 * <p>
 * Detection items are expressed in terms of a preview size and are scaled up to the full view
 * size; x coordinates are mirrored when the facing value is CAMERA_FACING_FRONT.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the preview size, facing and graphics. Mutations may come off the UI thread, so each
     * one takes this lock and redraws via postInvalidate.
     */
    public final Object lock = new Object();
    public int previewWidth;
    /**
     * The scale factors stay 1 until onDraw sees a nonzero preview size.
     */
    public float widthScaleFactor = 1.0f;
    public int previewHeight;
    public float heightScaleFactor = 1.0f;
    public int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    public Set<T> graphics = new HashSet<>();

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element.
     */
    public static abstract class Graphic {
        public GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateX(float x) {
            // Mirrored for the front camera. For example, a 1080-wide view over a 1600-wide
            // preview gives scale 0.675, so x=100 maps to 1080-67.5=1012.5.
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - x * overlay.widthScaleFactor;
            } else {
                return x * overlay.widthScaleFactor;
            }
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay.
     */
    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy so callers can iterate without holding the lock. Its order follows
            // the HashSet and is not stable.
            return new Vector<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Zero sizes, as before setCameraInfo, keep the previous factors and avoid dividing by
            // zero.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // For example, a 1080x1920 canvas over a 1024x1600 preview gives factors of about
                // 1.0547 and 1.2.
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            // Drawing holds the lock, so add, remove and clear wait until the frame is done.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
