/*
 * Scans QR codes with the camera and posts each decoded text as a LabelEvent, which LaunchActivity
 * uses to register a device with the web service. The camera runs only while the fragment is
 * resumed.
 */
package com.cyvirix.android.portal.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;
import app.util.Bus;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.LabelEvent;

import java.util.Collections;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scannerView;

    /**
     * The camera is started in onResume() and stopped in onPause(), so every start is paired with a
     * stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        // Clears any action bar icon, such as the one WifiDisabledFragment sets, then titles the
        // screen and starts the camera.
        super.onResume();
        ((LaunchActivity) getActivity()).getSupportActionBar().setIcon((Drawable) null);

        getActivity().setTitle(R.string.title_scanning);
        scannerView.startCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        scannerView = view.findViewById(R.id.scanner);
        // Decoding only QR codes keeps other barcode types from producing labels.
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));
        // The view calls handleResult() with each decoded code.
        scannerView.setResultHandler(this);
        return view;
    }

    @Override
    public void handleResult(Result result) {
        // The decoded text is passed on unchanged as the label.
        Bus.post(new LabelEvent(result.getContents()));
    }
}
