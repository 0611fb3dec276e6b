/*
 * Binding class that assigns the fragment's three view fields from the inflated layout by id. Each
 * lookup is required, so a missing view or one of the wrong type fails at bind time, with the
 * field name in the message.
 */
package com.alrenix.mobileapp.ui.qrcapture;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.alrenix.qr.ui.camera.CameraSourcePreview;
import com.alrenix.qr.ui.camera.GraphicOverlay;
import com.alrenix.mobileapp.R;

public class QrCodeReaderFragment_ViewBinding implements Unbinder {
  public QrCodeReaderFragment_ViewBinding(final QrCodeReaderFragment target, View source) {
    target.qrCodeInfo = Utils.findRequiredViewAsType(source, R.id.qr_code_info, "field 'qrCodeInfo'", TextView.class);
    target.mPreview = Utils.findRequiredViewAsType(source, R.id.qrcode_preview, "field 'mPreview'", CameraSourcePreview.class);
    target.mGraphicOverlay = Utils.findRequiredViewAsType(source, R.id.qrcode_overlay, "field 'mGraphicOverlay'", GraphicOverlay.class);
  }

  /**
   * Clears nothing, so the bound fields keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
