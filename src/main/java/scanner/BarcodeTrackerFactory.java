/*
 * Gives each barcode that the multi-processor starts tracking a tracker with its own graphic. The
 * first sighting adds the graphic to the overlay and reports the barcode to the listener. Later
 * sightings only replace the stored barcode and redraw, and the end of tracking removes the
 * graphic again.
 */
package scanner;

import com.alrenix.qr.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes one tracker per barcode: it shows the barcode on the overlay while it is seen, and hands a
 * new barcode to the listener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    public GraphicOverlay<BarcodeGraphic> overlay;
    public BarcodeUpdateListener listener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, BarcodeUpdateListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // One graphic per tracked barcode, shared by the three callbacks below.
        final BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                graphic.barcode = item;
                overlay.add(graphic);
                // Only a new item reaches the listener; updates of the same barcode do not.
                listener.onDetections(item);
            }

            @Override
            public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
                graphic.barcode = item;
                overlay.postInvalidate();
            }

            @Override
            public void onDone() {
                overlay.remove(graphic);
            }
        };
    }
}
