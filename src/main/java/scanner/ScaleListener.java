/*
 * Applies a pinch as a single zoom step at its end. onScaleBegin accepts the gesture, onScale
 * returns false so the detector keeps accumulating from the gesture start, and onScaleEnd passes
 * the factor to the camera.
 */
package scanner;

import android.view.ScaleGestureDetector;

import scanner.camera.CameraSource;

/**
 * Zooms the camera when a pinch ends.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    public CameraSource cameraSource;

    public ScaleListener(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        cameraSource.doZoom(detector.getScaleFactor());
    }
}
