/*
 * Full-screen camera preview that scans every preview frame for a QR code. onCreate adds a
 * SurfaceView and registers for its surface events. onResume opens the camera and starts frames
 * flowing to onPreviewFrame, surfaceCreated attaches the display once the surface exists, and
 * onPause detaches the callback and releases the camera. A frame whose code decodes to Base64 JSON
 * with a url yields that url's host; every registered callback receives the host, and then the
 * activity finishes.
 */
package com.google.mlkit.vision.demo.java;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mellalor.syncpic.MainActivity;

import org.json.JSONObject;

import client.StringCallback;

/**
 * QR scanner: reads the code that QrcodeFragment shows from the camera's preview frames, hands
 * the sender's host to every StringCallback in MainActivity.scanListeners and closes. Frames without
 * a code, or with a code that is not this app's payload, change nothing.
 */
public class LivePreviewActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public String logTag = "_LivePreviewActivity";
    public Camera camera;
    public SurfaceView preview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure here, such as no camera being available, is only logged; no frames then
            // arrive and the screen stays blank.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(logTag, "camera: ", e);
        }
    }

    @Override
    public void onPause() {
        if (camera != null) {
            // The callback is cleared before the camera is released, so no frame is delivered for
            // a released camera. camera is set to null so that surfaceCreated and a later onPause
            // skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                // The surface usually appears after onResume, so the display is attached here and
                // the preview is restarted to show on it. If the camera failed to open, this does
                // nothing.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e(logTag, "preview: ", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        String host;
        try {
            // NV21 frames start with the luminance plane, which is all the reader needs.
            Camera.Size size = cam.getParameters().getPreviewSize();
            // Scans the whole frame, with left 0, top 0 and the full width and height, and does
            // not mirror it.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // zxing throws when the frame holds no readable code; like every failure in this
            // block, that simply means the frame is skipped.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // The code text must be URL-safe Base64 of a UTF-8 JSON object; bad Base64 or bad JSON
            // throws, and the frame is skipped.
            JSONObject payload = new JSONObject(new String(Base64.decode(text, Base64.URL_SAFE), "UTF-8"));
            // Keeps only the host of the url field, without scheme, port or path. A missing url
            // key throws, and a url with no host part gives null.
            host = Uri.parse(payload.getString("url")).getHost();
        } catch (Exception e) {
            return;
        }
        // A relative url has no host, so such frames are ignored just like undecodable ones.
        if (host == null || host.isEmpty()) {
            return;
        }
        Log.d(logTag, "scanned host: " + host);
        // Every listener receives the same host, in the list's iteration order.
        for (StringCallback callback : MainActivity.scanListeners) {
            callback.accept(host);
        }
        // finish leads to onPause, which stops further frames.
        finish();
    }
}
