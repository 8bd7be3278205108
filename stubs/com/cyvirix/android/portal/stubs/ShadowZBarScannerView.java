package com.cyvirix.android.portal.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera and zbar's native QR decoder, which load only on a device: a Robolectric
 * shadow of the three places where ZBarScannerView touches native code. The real view inflates and
 * starts and stops its camera on Robolectric's ShadowCamera; no preview frame ever arrives there, so
 * the host hands the view a scanned text through {@link #scan(String)}, which goes through
 * onPreviewFrame as a decoded frame does on a device.
 */
@Implements(ZBarScannerView.class)
public class ShadowZBarScannerView extends ShadowViewGroup {
    @RealObject
    private ZBarScannerView realView;

    @Implementation
    protected static void __staticInitializer__() {
        // The real one loads the native iconv library.
    }

    @Implementation
    protected void setupScanner() {
        // The real one builds zbar's native ImageScanner.
    }

    /**
     * The frame's bytes are the decoded text. As the real view does with a decoded code, the result
     * goes to the main looper, where the handler is cleared, the preview stopped and the result
     * handed on.
     */
    @Implementation
    protected void onPreviewFrame(byte[] data, Camera camera) {
        if (ReflectionHelpers.getField(realView, "mResultHandler") == null) {
            return;
        }
        final Result result = new Result();
        result.setContents(new String(data, StandardCharsets.UTF_8));
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        new Handler(Looper.getMainLooper()).post(() -> {
            ZBarScannerView.ResultHandler handler = ReflectionHelpers.getField(realView, "mResultHandler");
            ReflectionHelpers.setField(realView, "mResultHandler", null);
            realView.stopCameraPreview();
            if (handler != null) {
                handler.handleResult(result);
            }
        });
    }

    /**
     * The host's entry: the camera sees a QR code holding this text.
     */
    public void scan(String text) {
        realView.onPreviewFrame(text.getBytes(StandardCharsets.UTF_8), null);
    }
}
