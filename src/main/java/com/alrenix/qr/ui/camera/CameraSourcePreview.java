/*
 * Hosts a SurfaceView for the camera preview and starts the camera source only when a start was
 * requested and the surface exists. startIfReady is called by the fragment, on each layout pass
 * and on surface creation, so whichever of these comes last performs the start. After starting, it
 * sizes the graphic overlay to the preview's orientation and clears startRequested, so later
 * layouts do not start the camera again.
 */
package com.alrenix.qr.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import scanner.camera.CameraSource;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {

    public Context context;
    public SurfaceView surfaceView;
    /**
     * Set by the owner before it calls startIfReady, and reset only after start returns without
     * throwing.
     */
    public boolean startRequested;
    /**
     * Kept in step with the SurfaceHolder lifecycle by SurfaceCallback.
     */
    public boolean surfaceAvailable;
    public CameraSource cameraSource;
    public GraphicOverlay graphicOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Returns true if the device is in portrait mode, false otherwise.
     */
    public final boolean isPortrait() {
        final int orientation = context.getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return false;
            case Configuration.ORIENTATION_PORTRAIT:
                return true;
            default:
                // An undefined or any other orientation value is treated as landscape.
                return false;
        }
    }

    public final void startIfReady() throws IOException, SecurityException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());

            if (graphicOverlay != null) {
                com.google.android.gms.common.images.Size size = cameraSource.previewSize;
                // Example: a 1600x1024 preview gives min 1024 and max 1600, so portrait passes
                // 1024 by 1600 to the overlay and landscape passes 1600 by 1024.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortrait()) {
                    // Swap width and height sizes when in portrait, since it will be rotated by
                    // 90 degrees
                    graphicOverlay.setCameraInfo(min, max, cameraSource.facing);
                } else {
                    graphicOverlay.setCameraInfo(max, min, cameraSource.facing);
                }

                // Drops graphics left over from any earlier preview.
                graphicOverlay.clear();
            }

            startRequested = false;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        for (int i = 0; i < getChildCount(); ++i) {
            // Every child, including the surface view, fills the whole preview area.
            getChildAt(i).layout(0, 0, width, height);
        }

        try {
            // Errors from a start attempt made during layout are swallowed, and the camera simply
            // stays off.
            startIfReady();
        } catch (SecurityException se) {
        } catch (IOException e) {
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
            } catch (IOException e) {
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; the camera source is not stopped here.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
