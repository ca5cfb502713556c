/*
 * Shows a camera preview on a SurfaceView and, while a listener is set, converts each NV21 preview
 * frame to an ARGB Bitmap for it. The camera opens in onResume and is released in onPause. The
 * preview starts once the camera is open and the surface exists, from whichever of openCamera and
 * surfaceCreated comes second. switchCamera flips between front and back by closing and reopening.
 */
package com.meltavan.zhly.camera2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.meltavan.tool.LogKt;

import java.io.IOException;

/** The camera's preview; while a listener is set, each preview frame is handed to it as a Bitmap. */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface UpBitmap {
        void upBitmap(Bitmap bitmap);
    }

    /**
     * Null while closed, which makes a repeated closeCamera a no-op.
     */
    Camera camera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private SurfaceHolder holder;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean surfaceReady;
    private UpBitmap upBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView view = new SurfaceView(getContext());
        holder = view.getHolder();
        holder.addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    public void setUpBitmap(UpBitmap upBitmap) {
        this.upBitmap = upBitmap;
    }

    public void switchCamera() {
        closeCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        openCamera();
    }

    private void openCamera() {
        camera = Camera.open(cameraId);
        // Turns only the shown preview; the frame data stays in sensor orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            LogKt.loge("preview: " + e, "CameraFragment");
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        // The callback is cleared first so that no frame reaches a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (upBitmap == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        upBitmap.upBitmap(nv21ToBitmap(data, size.width, size.height));
    }

    /** The preview's default format, NV21 (a luma plane, then interleaved V and U at half resolution), to ARGB. */
    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                // Chroma rows follow the width*height luma bytes, one chroma row per two luma
                // rows, with V before U. For width 4, height 2 and pixel (3,1): luma sits at 7,
                // and chroma at 8 + 0*4 + 2 = 10 for V and 11 for U.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // Full-range YCbCr coefficients: luma 100, v 20, u 0 gives red 128, green 86, blue
                // 100.
                argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds, then limits to 0..255: 270.4 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
