package com.alrenix.mobileapp.ui.qrcapture;

import android.view.View;
import android.widget.TextView;

import b.b.c_2;

import butterknife.Unbinder;

import com.alrenix.qr.ui.camera.CameraSourcePreview;
import com.alrenix.qr.ui.camera.GraphicOverlay;
import com.alrenix.mobileapp.R;

public class QrCodeReaderFragment_ViewBinding implements Unbinder {
  /**
   * Assigns the three views by id. onViewCreated and the camera lifecycle methods depend on these
   * fields being set by bind in onCreateView.
   */
  public QrCodeReaderFragment_ViewBinding(final QrCodeReaderFragment target, View source) {
    target.qrCodeInfo = c_2.b(source, R.id.qr_code_info, "field 'qrCodeInfo'", TextView.class);
    target.mPreview = c_2.b(source, R.id.qrcode_preview, "field 'mPreview'", CameraSourcePreview.class);
    target.mGraphicOverlay = c_2.b(source, R.id.qrcode_overlay, "field 'mGraphicOverlay'", GraphicOverlay.class);
  }
}
