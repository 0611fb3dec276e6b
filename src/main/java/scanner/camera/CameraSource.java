/*
 * Opens the camera facing the requested way and sets its preview size, frame rate, rotation, focus
 * and flash. It then streams NV21 preview frames into four reusable buffers. FrameProcessor keeps
 * only the newest frame, feeds it to the detector on its own thread and hands each buffer back to
 * the camera afterwards. start, stop, release and doZoom synchronize on cameraLock. frameProcessor
 * must be set before start, because start and stop call it directly.
 */
package scanner.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the camera preview at the requested size, rate and focus, and hands the preview frames to
 * a detector through the frame processor on a worker thread.
 */
public class CameraSource {
    public Context context;
    public final Object cameraLock = new Object();
    public Camera camera;
    /**
     * Compared with CameraInfo.facing; 0 is the back-facing value in the Camera API.
     */
    public int facing = 0;
    /**
     * Frame rotation in quarter turns, 0 to 3, computed in createCamera and set on each Frame.
     */
    public int rotation;
    /**
     * Taken from the chosen supported size; the processor uses it as the dimensions of every
     * frame.
     */
    public Size previewSize;
    /**
     * In frames per second; createCamera multiplies it by 1000 to match the units of the camera's
     * fps ranges.
     */
    public float requestedFps = 30.0f;
    public int requestedPreviewWidth = 1024;
    public int requestedPreviewHeight = 768;
    /**
     * Applied only when set and listed among the supported modes; otherwise the camera default
     * stays.
     */
    public String focusMode;
    public String flashMode;
    public Thread processingThread;
    public FrameProcessor frameProcessor;

    public CameraSource(Context context) {
        this.context = context;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // Returns early when a camera is already open, so a repeated start opens no second
            // camera or thread.
            if (camera != null) return this;
            camera = createCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            frameProcessor.setActive(true);
            processingThread = new Thread(frameProcessor);
            processingThread.start();
        }
        return this;
    }

    public void stop() {
        synchronized (cameraLock) {
            // Deactivating first wakes the processing thread so that join can return; the thread
            // ends before the camera is released, because it hands buffers back to the camera.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // Clearing the callback means no further frames reach the processor.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    public void release() {
        synchronized (cameraLock) {
            stop();
            // Unlike stop, this also releases the detector held by the frame processor.
            frameProcessor.detector.release();
        }
    }

    public void doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) return;
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) return;
            // The pinch factor scales the maximum zoom. With current zoom 10, max 60 and factor
            // 1.5, zoom = round(10 + 0.5 * 60) = 40. A factor of 0.5 gives -20, which is clamped
            // to 0.
            int zoom = Math.round(parameters.getZoom() + (scale - 1.0f) * parameters.getMaxZoom());
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    public Camera createCamera() throws IOException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = -1;
        // Takes the first camera whose facing matches; the loop stops once an id is found.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) cameraId = i;
        }
        if (cameraId == -1) throw new IOException("Could not find requested camera.");
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // The supported size and fps range nearest to the requested ones.
        Camera.Size size = null;
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            // The score is the sum of the width and height differences, and ties keep the earlier
            // size. For 1024x768, 1280x720 scores 256 + 48 = 304 and 800x600 scores 224 + 168 =
            // 392, so 1280x720 wins.
            if (size == null || Math.abs(s.width - requestedPreviewWidth) + Math.abs(s.height - requestedPreviewHeight)
                    < Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight)) size = s;
        }
        // 30 fps becomes 30000. A range scores the distance of both its ends, so [15000, 30000]
        // scores 15000 and [30000, 30000] scores 0.
        int fps = (int) (requestedFps * 1000.0f);
        int[] fpsRange = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (fpsRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                    < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1])) fpsRange = range;
        }
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Frames are turned to the display's orientation (Surface.ROTATION_* * 90 degrees).
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        int angle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the display orientation uses the
            // complement. Sensor 270 with display rotation 0 gives angle 270 and display
            // orientation 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - angle) % 360);
        } else {
            // Adding 360 keeps the value non-negative before the modulo. Sensor 90 with the
            // display turned 90 gives (90 - 90 + 360) % 360 = 0.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(angle);
        }
        // For example, angle 270 becomes 3 quarter turns.
        rotation = angle / 90;
        parameters.setRotation(angle);

        if (focusMode != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        // getSupportedFlashModes returns null on cameras without a flash, hence the extra check.
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);

        // Every preview frame goes to the processor, which either holds the buffer or returns it.
        camera.setPreviewCallbackWithBuffer((data, cam) -> frameProcessor.setNextFrame(data, cam));
        // NV21 uses 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1382400 bytes, plus
        // one extra byte.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // The camera fills only queued buffers and drops frames while all four are held.
        for (int i = 0; i < 4; ++i) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    /**
     * Keeps the newest preview frame and passes it to the detector on the processing thread; older
     * frames that were not processed yet go back to the camera.
     */
    public class FrameProcessor implements Runnable {
        public Detector<?> detector;
        public final Object lock = new Object();
        /**
         * Guarded by lock; false ends the run loop.
         */
        public boolean active = true;
        /**
         * The newest frame that run has not taken yet, or null; guarded by lock.
         */
        public byte[] pendingFrameData;

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }

        public void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                // Drops any pending frame and wakes run, so a stop ends the loop without waiting
                // for another frame.
                pendingFrameData = null;
                lock.notifyAll();
            }
        }

        public void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // An older frame not yet taken is replaced, and its buffer goes straight back to
                // the camera, so the detector always gets the newest frame.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData);
                }
                pendingFrameData = data;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;
                synchronized (lock) {
                    // Sleeps until a frame arrives or the processor is deactivated; an interrupt
                    // ends the thread.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) return;
                    data = pendingFrameData;
                    pendingFrameData = null;
                    // ByteBuffer.wrap does not copy, so the buffer may go back to the camera only
                    // after the detector is done with it.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setRotation(rotation)
                            .build();
                }
                // Detection runs outside the lock, so new frames can be queued meanwhile.
                try {
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    Log.e("CameraSource", "Exception thrown from receiver.", t);
                } finally {
                    // Returns the buffer whatever the outcome, so the pool of four does not
                    // shrink.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
