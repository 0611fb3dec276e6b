/*
 * Scans QR codes from the back camera and routes each decoded value to the host. onViewCreated
 * builds a barcode detector, a camera source that feeds it, and gesture detectors; onResume hands
 * the source to the preview, onPause stops it and onDestroy releases it. Both detections and taps
 * go through processBarcode, whose isProcessing flag lets only one code through at a time. A value
 * without a colon goes to the host as an activation code. A value with a colon is split into an
 * account name and a session token, and the session fetched from the server is queued for approval
 * before the host gets the result.
 */
package com.alrenix.mobileapp.ui.qrcapture;

import net.api.ApiProvider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;
import app.core.DeviceKeys;
import app.database.AccountDatabase;
import app.ui.base.ActionBarFragment;
import app.ui.base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.qr.ui.camera.CameraSourcePreview;
import com.alrenix.qr.ui.camera.GraphicOverlay;
import com.alrenix.mobileapp.R;

import scanner.BarcodeGraphic;
import scanner.BarcodeTrackerFactory;
import scanner.BarcodeUpdateListener;
import scanner.CaptureGestureListener;
import scanner.ScaleListener;
import scanner.camera.CameraSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QrCodeReaderFragment extends ActionBarFragment implements BarcodeUpdateListener {
    public static final String TAG = QrCodeReaderFragment.class.getSimpleName();

    @BindView(R.id.qr_code_info)
    public TextView qrCodeInfo;

    @BindView(R.id.qrcode_preview)
    public CameraSourcePreview mPreview;

    @BindView(R.id.qrcode_overlay)
    public GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * Assigned in onAttach from the host context, which must implement QRCodeResultListener; every
     * outcome ends with a call on it.
     */
    public QRCodeResultListener listener;

    public CameraSource cameraSource;
    /**
     * Scan lock, set when a code is accepted. In this code it is cleared only by the two
     * invalid-code paths in handleScannedCode, so after a usable code further detections are
     * ignored until the host finishes.
     */
    public boolean isProcessing = false;
    public ScaleGestureDetector scaleGestureDetector;
    public GestureDetector gestureDetector;

    @Override
    public void onResume() {
        super.onResume();
        // If Play services are not available, the library's resolution dialog is shown with
        // request code 9001, but camera setup continues regardless.
        int code = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 9001);
            dlg.show();
        }

        // cameraSource is built in onViewCreated, which runs before onResume. startIfReady starts
        // it now only if the surface already exists; otherwise the preview's surface callback
        // starts it later.
        if (cameraSource != null) {
            try {
                mPreview.graphicOverlay = mGraphicOverlay;
                mPreview.cameraSource = cameraSource;
                mPreview.startRequested = true;
                mPreview.startIfReady();
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stops the camera and keeps the source, so the next onResume can start it again.
        if (mPreview != null) {
            CameraSource source = mPreview.cameraSource;
            if (source != null) {
                source.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            CameraSource source = mPreview.cameraSource;
            if (source != null) {
                source.release();
                // The preview holds the same source this fragment built; it is released here and
                // the preview's reference is cleared.
                mPreview.cameraSource = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_qrcode, container, false);
        // Fills the three @BindView fields through the generated binding class, which fails if any
        // of those views is missing from the layout.
        ButterKnife.bind(this, fragmentView);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showLogo();
        qrCodeInfo.setTypeface(DeviceKeys.getTypeface(view.getContext()));

        view.setOnTouchListener((view1, motionEvent) -> {
            // Both detectors are called before the OR, so each sees every event; the activity gets
            // the event only when neither consumes it.
            boolean scaleResult = scaleGestureDetector.onTouchEvent(motionEvent);
            boolean gestureResult = gestureDetector.onTouchEvent(motionEvent);
            return scaleResult || gestureResult || getActivity().onTouchEvent(motionEvent);
        });

        final Context context = getContext();
        BarcodeDetector detectorProcessor = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build(); // QR code format

        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(mGraphicOverlay, this);

        MultiProcessor<Barcode> processor = new MultiProcessor.Builder<>(factory).build();
        detectorProcessor.setProcessor(processor);

        // Detector not ready: warn when the device storage is low
        if (!detectorProcessor.isOperational()) {
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver only reads the sticky storage-low broadcast, so a non-null result
            // means storage is currently low. The detector is used afterwards even when it is not
            // operational.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.error_low_storage, Toast.LENGTH_LONG).show();
            }
        }

        // Built with null and then configured field by field; the actual preview size is read
        // later from previewSize in the preview view.
        CameraSource source = new CameraSource(null);
        if (context == null) {
            throw new IllegalArgumentException("No context supplied.");
        }
        source.context = context;
        // GraphicOverlay mirrors x only for the front camera, so the back camera gives
        // unmirrored overlay coordinates.
        source.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        source.requestedPreviewWidth = 1600;
        source.requestedPreviewHeight = 1024;
        source.requestedFps = 15.0f;
        source.focusMode = "continuous-picture";
        source.flashMode = null;
        // Camera frames go to the barcode detector, whose MultiProcessor creates a tracker for
        // each barcode from the factory, with this fragment as the update listener.
        source.frameProcessor = source.new FrameProcessor(detectorProcessor);
        cameraSource = source;

        gestureDetector = new GestureDetector(getContext(), new CaptureGestureListener(this));
        // The pinch listener gets the camera source assigned just above; the tap listener gets the
        // fragment.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener(cameraSource));
    }

    /**
     * Returns true when this barcode takes the lock, and false when the barcode is null or another
     * one is already being handled. The routing itself runs later on the UI thread.
     */
    public final boolean processBarcode(Barcode barcode) {
        if (barcode == null) return false;
        if (isProcessing) return false;
        isProcessing = true; // set processing lock

        final String value = barcode.rawValue;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: "acct:tok" goes to handleScannedCode, while "ABC123" has no colon
                    // and goes back to the host as an activation code.
                    if (value.contains(":")) {
                        try {
                            handleScannedCode(QrCodeReaderFragment.this, value);
                        } catch (ClassCastException e) {
                            // ignored
                        }
                    } else {
                        try {
                            listener.onActivationCode(value);
                        } catch (ClassCastException e) {
                            // ignored
                        }
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void onDetections(Barcode barcode) {
        // Every detection update lands here, so repeated frames of a code are no-ops while the
        // lock is held.
        processBarcode(barcode);
    }

    @Override
    public boolean onTap(float x, float y) {
        // getGraphics returns a copy made under the overlay lock from a HashSet, so "first" is
        // whichever graphic the copy lists first. The tap coordinates are not used.
        List<BarcodeGraphic> graphics = mGraphicOverlay.getGraphics();
        if (!graphics.isEmpty()) {
            BarcodeGraphic firstGraphic = graphics.get(0);
            if (firstGraphic != null) {
                return processBarcode(firstGraphic.barcode);
            }
        }

        return false;
    }

    /**
     * Handles a scanned "account:session token" code: looks up the account and requests the
     * session info for it.
     *
     * @param barcodeValue The scanned code
     */
    public static void handleScannedCode(final QrCodeReaderFragment qrReader, final String barcodeValue) {
        // split drops trailing empty parts, so "acct:" gives one part and "a:b:c" gives three;
        // both are rejected below.
        final String[] splits = barcodeValue.split(":");
        if (splits.length != 2) {
            String errorMessage = qrReader.getString(R.string.error_enrolment_invalid_qrcode);
            DialogInterface.OnClickListener listener = ((dialog, which) -> dialog.dismiss());
            BaseActivity activity = (BaseActivity) qrReader.getActivity();
            if (activity != null) {
                activity.showAlert(
                        R.string.alert_title_enrolment_failed,
                        errorMessage,
                        listener);
            }
            // Unlocks at once here, whereas the unknown-account path unlocks only when its alert
            // is dismissed.
            qrReader.isProcessing = false;
            return;
        }
        final String accountName = splits[0];
        final String token = splits[1];

        // Looks up the stored account by the part before the colon; an unknown name makes no
        // network call.
        Account account = AccountDatabase.getInstance(qrReader.getContext()).loadAccount(accountName);
        if (account == null) {
            String errorMessage = qrReader.getString(R.string.error_enrolment_invalid_qrcode);
            DialogInterface.OnClickListener listener = ((dialog, which) -> {
                dialog.dismiss();
                qrReader.isProcessing = false;
            });
            BaseActivity activity = (BaseActivity) qrReader.getActivity();
            if (activity != null) {
                activity.showAlert(
                        R.string.alert_title_enrolment_failed,
                        errorMessage,
                        listener);
            }
            return;
        }

        // The request body holds the current device status and the part after the colon; the
        // headers are built for the account's user id.
        Map<String, Object> params = new HashMap<>();
        params.put("device_status", new DeviceStatus(qrReader.getContext()));
        params.put("session_token", token);

        // The request runs on the IO scheduler and both callbacks run on the main thread, so the
        // broadcast and the listener calls happen on the UI thread.
        ApiProvider.instance.getService().sessionInfo(ApiProvider.instance.buildHeaders(account.getUserId()),
                params).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        session -> {

                            PendingSession pSession = new PendingSession(session, account);
                            // Enqueue is tried only when the session has a positive expiry; a
                            // false return from enqueue is also reported as failure.
                            boolean enqueued = pSession.expiresAtMillis > 0 &&
                                    ApproveQueue.getInstance().enqueue(pSession);
                            if (enqueued) {
                                // A local broadcast signals in-app receivers of this action that
                                // the approval queue has a new entry.
                                Intent intent = new Intent("com.swisscom.mobileid.action.APPROVE_MESSAGE");
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(qrReader.getContext()).sendBroadcast(intent);

                                qrReader.listener.onResult(true, account);
                            } else {
                                qrReader.listener.onResult(false, account);
                            }
                        },
                        th -> {
                            // Any error is reported as a failed result for the same non-null
                            // account, so the host activity still sets its result and closes.
                            qrReader.listener.onResult(false, account);
                        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, before any scan can
        // happen.
        if (context instanceof QRCodeResultListener) {
            this.listener = (QRCodeResultListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement QRCodeReaderListener");
        }
    }

    /**
     * Contract with the host: onActivationCode is called for values without a colon, and onResult
     * after a session lookup for a known account.
     */
    public interface QRCodeResultListener {
        void onResult(boolean success, Account account);

        void onActivationCode(String code);
    }
}
