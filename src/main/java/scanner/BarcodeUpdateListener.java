package scanner;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives the barcodes of the scanner: each newly tracked barcode, and taps on the preview.
 */
public interface BarcodeUpdateListener {
    void onDetections(Barcode barcode);

    boolean onTap(float x, float y);
}
