/*
 * Shows a back-camera preview on a SurfaceView, takes one JPEG when the button is pressed, writes
 * it to the cache directory and returns its path. The camera opens only when three things hold at
 * once: the surface exists, the camera permission is granted and no camera is open yet. openCamera
 * is called from onResume, surfaceCreated and the permission result, so whichever of these comes
 * last opens it. onPause and surfaceDestroyed release the camera. mTakingPicture blocks a second
 * capture until the first is saved, fails or the camera is released.
 */
package net.soldevel.presenter.activities.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.R;

/**
 * Takes one photo with the back camera for the identity checks. The JPEG is written to the cache
 * directory and its absolute path returned as the extra "result". The extra "authenticationStep"
 * ("2st" the ID card, "3st" holding the ID card) picks the hint shown above the preview.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String KEY_AUTHENTICATION_STEP = "authenticationStep";
    private static final String KEY_RESULT = "result";
    /**
     * The request code that onRequestPermissionsResult matches before it acts on the grant.
     */
    private static final int CAMERA_REQUEST_ID = 1;

    private SurfaceView mPreviewView;
    private View mTakePictureButton;
    private Camera mCamera;
    /**
     * Set and cleared by the surface callbacks. openCamera waits for it so the preview has a
     * surface to draw on.
     */
    private boolean mSurfaceReady;
    /**
     * True from a takePicture call until the save fails, the camera is released or takePicture
     * throws. While it is true, further taps are ignored.
     */
    private boolean mTakingPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mPreviewView = findViewById(R.id.camera_preview_surface_view);
        mTakePictureButton = findViewById(R.id.camera_take_picture_button);
        TextView hintTextView = findViewById(R.id.camera_hint_text_view);

        // Any value other than "3st", including a missing extra, shows the ID card hint.
        hintTextView.setText("3st".equals(getIntent().getStringExtra(KEY_AUTHENTICATION_STEP))
                ? R.string.screens_camera_hint_holding_id_card : R.string.screens_camera_hint_id_card);
        findViewById(R.id.backTextView).setOnClickListener(v -> finish());
        mTakePictureButton.setOnClickListener(v -> takePicture());
        // The callback is registered before the checks below, so surfaceCreated can open the
        // camera once the view is laid out.
        mPreviewView.getHolder().addCallback(this);

        // With no camera at all, the screen shows a toast and closes. The return also skips the
        // permission request.
        if (Camera.getNumberOfCameras() <= 0) {
            DefaultToast.show(R.string.screens_camera_unavailable);
            finish();
            return;
        }
        // While permission is missing, the openCamera calls from onResume and surfaceCreated
        // return without opening. The grant result then opens the camera.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_ID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface does not exist yet, this call does nothing, and surfaceCreated opens the
        // camera later.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the screen is not in the foreground. onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_ID) {
            // An interrupted request can arrive with an empty grantResults, which this check
            // treats as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Without the camera there is nothing to do; the caller gets RESULT_CANCELED.
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Each guard returns at once, so extra calls from the three callers do not open a second
        // camera.
        if (mCamera != null || !mSurfaceReady || !hasCameraPermission()) return;
        int cameraId = getBackCameraId();
        // -1 comes back only when the device reports no camera at all.
        if (cameraId < 0) return;
        try {
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            DefaultToast.show(R.string.screens_camera_unavailable);
        }
    }

    private void releaseCamera() {
        // Returns at once when nothing is open, so onPause and surfaceDestroyed can both call
        // this.
        if (mCamera == null) return;
        try {
            mCamera.stopPreview();
        } catch (RuntimeException ignored) {
            // Already stopped.
        }
        mCamera.release();
        mCamera = null;
        // Clearing the flag here means a capture cut short by release does not block the next one.
        mTakingPicture = false;
    }

    private void takePicture() {
        // Ignores taps while no camera is open or while a capture is already running.
        if (mCamera == null || mTakingPicture) return;
        mTakingPicture = true;
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null. The preview
            // stops once the picture is taken, which is why savePicture restarts it when the save
            // fails.
            mCamera.takePicture(null, null, (data, camera) -> savePicture(data));
        } catch (RuntimeException e) {
            // If takePicture throws, the flag is cleared so the button works again.
            mTakingPicture = false;
        }
    }

    private void savePicture(byte[] jpeg) {
        // The millisecond timestamp in the name gives each capture its own file in the cache
        // directory.
        File file = new File(getCacheDir(), "authentication_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(jpeg);
        } catch (IOException e) {
            mTakingPicture = false;
            // The preview is restarted so the user can try again. The null check covers a camera
            // released while the save was running.
            if (mCamera != null) mCamera.startPreview();
            DefaultToast.show(R.string.screens_camera_save_failed);
            return;
        }
        // The caller receives the absolute path under KEY_RESULT.
        setResult(RESULT_OK, new Intent().putExtra(KEY_RESULT, file.getAbsolutePath()));
        finish();
    }

    /**
     * Returns the first camera that faces back. If none faces back, it falls back to camera 0.
     */
    private static int getBackCameraId() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) return -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return id;
        }
        return 0;
    }

    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        // Adding 360 keeps the value from going negative before the modulo. For example, a sensor
        // at 90 with the display turned 90 gives (90 - 90 + 360) % 360 = 0, and a sensor at 0 with
        // the display turned 270 gives 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
