/*
 * Camera preview that decodes QR codes. Opening needs both a startCamera request and a created
 * surface, so whichever of startCamera and surfaceCreated comes second opens the camera;
 * stopCamera, surface destruction and detach release it. Preview frames go one at a time to a
 * single daemon decode thread: mDecoding drops new frames while a decode runs and is cleared on
 * the main thread, which is also where the listener gets the text and points. While the camera is
 * open, autofocus is requested again every mAutofocusInterval ms on the main handler.
 */
package net.soldevel.Utils.qrcode;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.soldevel.Utils.qrcode.zxing.open.CameraFacing;

/**
 * Shows the back camera's preview and decodes QR codes from its frames with zxing. Each decoded
 * frame is reported on the main thread. On a device without a camera nothing is opened and no
 * frame arrives.
 */
@SuppressWarnings("deprecation")
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    /**
     * Runs the repeating autofocus and the decode results; mDecoding is cleared here as well.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader mQRCodeReader = new QRCodeReader();
    /**
     * Holds TRY_HARDER from init and is passed to every decode.
     */
    private final Map<DecodeHintType, Object> mDecodeHints = new EnumMap<>(DecodeHintType.class);
    private ExecutorService mDecodeExecutor;
    private OnQRCodeReadListener mOnQRCodeReadListener;
    private Camera mCamera;
    private boolean mSurfaceReady;
    private boolean mStartRequested;
    /**
     * Set when a frame is handed to the executor and cleared by the posted result, so at most one
     * frame is decoded at a time and frames arriving meanwhile are dropped.
     */
    private boolean mDecoding;
    private long mAutofocusInterval;

    private final Runnable mAutofocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the camera is released or the interval is set to 0.
            if (mCamera == null || mAutofocusInterval <= 0) return;
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException ignored) {
                // Fixed-focus cameras refuse autofocus; the preview keeps running.
            }
            // Reposts itself, so one posted runnable keeps autofocus going.
            mMainHandler.postDelayed(this, mAutofocusInterval);
        }
    };

    public QRCodeReaderView(Context context) {
        super(context);
        init();
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDecodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mOnQRCodeReadListener = listener;
    }

    /**
     * Milliseconds between autofocus requests; 0 turns them off.
     */
    public void setAutofocusInterval(long autofocusIntervalInMs) {
        mAutofocusInterval = autofocusIntervalInMs;
        if (mCamera != null) {
            // Removing first means repeated calls never leave two loops running; with 0, the
            // posted run returns at once and the loop ends.
            mMainHandler.removeCallbacks(mAutofocusRunnable);
            mMainHandler.post(mAutofocusRunnable);
        }
    }

    /**
     * Opens the camera now if the surface exists, or as soon as it is created.
     */
    public void startCamera() {
        // Remembered so surfaceCreated opens the camera if the surface does not exist yet.
        mStartRequested = true;
        if (mSurfaceReady) {
            openCamera();
        }
    }

    public void stopCamera() {
        mStartRequested = false;
        // Clearing the request keeps a later surfaceCreated from reopening the camera.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mStartRequested) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // mStartRequested is kept, so a recreated surface reopens the camera.
        releaseCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCamera();
        if (mDecodeExecutor != null) {
            // The executor is only shut down here; getDecodeExecutor builds a new one if the view
            // is attached and used again.
            mDecodeExecutor.shutdown();
            mDecodeExecutor = null;
        }
    }

    private void openCamera() {
        // A second open keeps the camera already open.
        if (mCamera != null) return;
        int cameraId = findCameraId(CameraFacing.BACK);
        // No camera at all: nothing is opened.
        if (cameraId < 0) return;
        try {
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any setup failure releases the partly opened camera, leaving mCamera null so a later
            // call can try again.
            releaseCamera();
            return;
        }
        // The first autofocus comes after one interval, not at once.
        if (mAutofocusInterval > 0) {
            mMainHandler.postDelayed(mAutofocusRunnable, mAutofocusInterval);
        }
    }

    private void releaseCamera() {
        mMainHandler.removeCallbacks(mAutofocusRunnable);
        if (mCamera == null) return;
        try {
            // The callback is cleared first so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (RuntimeException ignored) {
            // Already stopped.
        }
        // Outside the try, so the camera is released even when stopping the preview threw.
        mCamera.release();
        mCamera = null;
    }

    /**
     * The first camera facing the wanted way, else the first camera; -1 when there is none.
     */
    private static int findCameraId(CameraFacing facing) {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) return -1;
        int wanted = facing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) return id;
        }
        // No camera faces the wanted way, for example a device with only a front camera, so camera
        // 0 is used; count is known to be positive here.
        return 0;
    }

    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angles are added and then reversed: sensor 270
            // with display rotation 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 at ROTATION_0 gives 90; at ROTATION_90 it gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoding || mOnQRCodeReadListener == null || data == null) return;
        Camera.Size size;
        try {
            // getParameters can throw once the camera is being released; the frame is then
            // dropped.
            size = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        // Size is read here so the decode task never touches the camera.
        final int width = size.width;
        final int height = size.height;
        mDecoding = true;
        getDecodeExecutor().execute(() -> {
            Result result = decode(data, width, height);
            mMainHandler.post(() -> {
                // Cleared even when no code was found, so the next frame can be tried.
                mDecoding = false;
                if (result != null && mOnQRCodeReadListener != null) {
                    mOnQRCodeReadListener.onQRCodeRead(result.getText(), toPoints(result.getResultPoints()));
                }
            });
        });
    }

    /**
     * Decodes one preview frame (NV21: the luminance plane comes first). Null when no QR code is
     * found.
     */
    Result decode(byte[] data, int width, int height) {
        // The whole frame is the crop area and it is not mirrored; only the first width × height
        // bytes, the luminance plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return mQRCodeReader.decode(bitmap, mDecodeHints);
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally so state from one decode does not carry into the next.
            mQRCodeReader.reset();
        }
    }

    private static PointF[] toPoints(ResultPoint[] resultPoints) {
        // An empty array instead of null, so the listener can always iterate.
        if (resultPoints == null) return new PointF[0];
        PointF[] points = new PointF[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            // Points are in preview-frame pixels, as zxing found them, not in view coordinates.
            points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
        }
        return points;
    }

    private ExecutorService getDecodeExecutor() {
        if (mDecodeExecutor == null) {
            // A daemon thread, so it does not keep the process alive; it shows as "qr-decode" in
            // thread dumps.
            mDecodeExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "qr-decode");
                thread.setDaemon(true);
                return thread;
            });
        }
        return mDecodeExecutor;
    }
}
