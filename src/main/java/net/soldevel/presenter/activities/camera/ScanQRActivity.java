/*
 * Scans a QR code from the camera or from a picked gallery image, then either hands the decoded
 * text back to the caller or, for a payee payment code, starts a payment. onCreate wires the
 * views, reads the launch mode and starts the camera, asking for the camera permission first if it
 * is not held; onResume and onPause start and stop the preview only while permission is held.
 * Camera reads and gallery picks both feed setResultOk, which in MAIN mode decodes a payee code
 * into mPayeeData, rejects the member's own code and otherwise queries the remit-scan API before
 * opening QrCodePaymentActivity.
 */
package net.soldevel.presenter.activities.camera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.soldevel.BaseActivity;
import net.soldevel.Fragment.PayeeData;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.animation.SpringAnimator;
import net.soldevel.Utils.qrcode.QRCodeReaderView;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.activities.QrCodePaymentActivity;
import net.soldevel.presenter.entities.QrCodeRemitScan;

public class ScanQRActivity extends BaseActivity {

    /**
     * Launch modes; the key string is what newIntent stores under KEY_SCAN_QR_MODE and what
     * setResultOk compares against to pick a branch.
     */
    public enum ScanQRMode {
        MAIN("main"), INTRODUCE("introduce");

        private String mKey;

        ScanQRMode(String pKey) {
            mKey = pKey;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Extra key under which the scanned text is returned in the result intent.
     */
    public static final String KEY_RESULT = "key_result";
    public static final String KEY_SCAN_QR_MODE = "key_scan_qr_mode";
    /**
     * Autofocus period handed to the reader view, in milliseconds.
     */
    private static final long AUTO_FOCUS_INTERVAL = 500L;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera request.
     */
    private static final int CAMERA_REQUEST_ID = 1;
    private static final int IV_LENGTH = 16;

    /**
     * Mode key read in initMember; setResultOk calls equals on it, so the activity must be started
     * with this extra set, as newIntent does.
     */
    private String mKeyScanQrMode;

    private QRCodeReaderView mQrCodeReaderView;
    private ImageView mCameraGuideImageView;
    private View mScanGalleryImageView;
    /**
     * Set by the first camera read; once true, every later read is dropped, since nothing here
     * sets it back.
     */
    private boolean mHandlingCode;
    private ImageView mBackView;
    /**
     * Result intent built in setResultOk; isPayeeQrCode reads the scanned text from it as well.
     */
    private Intent mIntent;
    /**
     * Payee built by parseQrCodeData; isSelfQrCode and callRemitScanApi both need it set first.
     */
    private PayeeData mPayeeData;

    public static Intent newIntent(Context context, ScanQRMode pScanQRMode) {
        return new Intent(context, ScanQRActivity.class).putExtra(KEY_SCAN_QR_MODE, pScanQRMode.getKey());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);
        // Views must be found before initView attaches listeners, and the mode must be read before
        // any scan can reach setResultOk.
        findView();
        initView();
        initMember();
        setView();
        startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without permission the preview stays off; the request made from onCreate brings control
        // back through onRequestPermissionsResult, which starts the camera.
        if (hasCameraPermission()) {
            mQrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (hasCameraPermission()) {
            mQrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Only a single granted result starts the camera; a denial closes the scanner without
            // setting a result.
            case CAMERA_REQUEST_ID: {
                // 若取消權限會是空陣列
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key and the on-screen back view both cancel through backPressed.
        backPressed();
    }

    private void findView() {
        mCameraGuideImageView = findViewById(R.id.scan_guide);
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mQrCodeReaderView = findViewById(R.id.qrdecoderview);
        mScanGalleryImageView = findViewById(R.id.scan_gallery_image_view);
    }

    private void initView() {

        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed();
            }
        });

        // A picked image is decoded by QrCodeInfoUtil and its text goes down the same path as a
        // camera read; a failed pick leaves the scanner open.
        mScanGalleryImageView.setOnClickListener(v -> ImageUtil.pickFromGallery(mActivity, new GenericCallback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                setResultOk(QrCodeInfoUtil.getQrCodeText(uri));
            }

            @Override
            public void onFailure() {
            }
        }));
    }

    private void backPressed() {
        // RESULT_CANCELED tells the caller that no code was read.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Example: in MAIN mode a payment code whose uid equals GlobalVars.memberUid ends in the error
     * dialog with no result set, while a non-payment code returns its text with RESULT_OK;
     * INTRODUCE mode always returns the text.
     */
    final void setResultOk(String parseString) {
        mIntent = new Intent().putExtra(KEY_RESULT, parseString);
        if (mKeyScanQrMode.equals(ScanQRMode.MAIN.getKey())) {
            if (isPayeeQrCode()) {
                parseQrCodeData();
                // The URI saved by isPayeeQrCode is cleared only after parseQrCodeData has read
                // the payment parameter.
                QrCodeInfoUtil.removeUri();
                if (isSelfQrCode()) {
                    showQrCodeTransErrorDialog();
                } else {
                    callRemitScanApi();
                }
            } else {
                setResult(RESULT_OK, mIntent);
                finish();
            }
        } else if (mKeyScanQrMode.equals(ScanQRMode.INTRODUCE.getKey())) {
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    private void initMember() {
        mKeyScanQrMode = getIntent().getStringExtra(KEY_SCAN_QR_MODE);
    }

    private void setView() {
        mCameraGuideImageView.setImageResource(R.drawable.scan_pic_scan_0);
        mQrCodeReaderView.setAutofocusInterval(AUTO_FOCUS_INTERVAL);
        mQrCodeReaderView.setOnQRCodeReadListener(createOnQRCodeReadListener());
    }

    /**
     * Starts the preview and plays the guide animation when permission is held; otherwise asks for
     * it, and the answer arrives in onRequestPermissionsResult.
     */
    private void startCamera() {
        if (hasCameraPermission()) {
            mQrCodeReaderView.startCamera();
            SpringAnimator.showExpandCameraGuide(mCameraGuideImageView);
        } else {
            //申請相機權限
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_ID);
        }
    }

    //是否擁有相機權限
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private QRCodeReaderView.OnQRCodeReadListener createOnQRCodeReadListener() {
        return new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String pText, PointF[] points) {
                // The guard keeps repeated reader callbacks from running setResultOk a second
                // time.
                if (mHandlingCode) {
                    return;
                }
                mHandlingCode = true;
                setResultOk(pText);
            }
        };
    }

    // 掃描後是商家QRCode
    private boolean isPayeeQrCode() {
        // Only a valid QR URI is saved into QrCodeInfoUtil; the util's current type is then
        // compared with QRCODEPAYMENT.
        if (QrCodeInfoUtil.isValidQrCodeUri(mIntent)) {
            QrCodeInfoUtil.saveUri(mIntent);
            return QrCodeInfoUtil.QrCodeInfoType.getType().equals(QrCodeInfoUtil.QrCodeInfoType.QRCODEPAYMENT);
        } else {
            return false;
        }
    }

    private void parseQrCodeData() {
        // Decrypts the current type's parameter and trims surrounding whitespace before building
        // the payee.
        mPayeeData = new PayeeData().newInstance(QrCodeInfoUtil.decrypt(QrCodeInfoUtil.QrCodeInfoType.getType().getParameter()).trim());
    }

    // 掃描到自己
    private boolean isSelfQrCode() {
        return mPayeeData.getUid().equals(GlobalVars.memberUid);
    }

    private void showQrCodeTransErrorDialog() {
        // Dismissing the dialog finishes the scanner with no result set.
        DialogUtil.showErrorMessage(mActivity, getString(R.string.not_interchangeable_itself), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    // 查詢收款方資訊後開啟付款頁
    private void callRemitScanApi() {
        showProgressDialog();

        PostAPI.getInstance().qrCodePaymentRemitScan(mPayeeData.getUid(), new ApiCallback(mActivity, APItype.qrCodePaymentRemitScan) {
            @Override
            public void onValidResponse(Object pResponse) {
                QrCodeRemitScan qrCodeRemitScan = (QrCodeRemitScan) pResponse;
                // Passes the response's nickname, charge and daily remaining values with the payee
                // uid; finishing afterwards drops the scanner from the back stack.
                startActivity(QrCodePaymentActivity.newIntent(mActivity, qrCodeRemitScan.getReceiverNickname(), mPayeeData.getUid(), qrCodeRemitScan.getNoCharged(), qrCodeRemitScan.getDailyRemainQuantity(), qrCodeRemitScan.getDailyRemainCount()));
                finish();
            }

            @Override
            public void showInvalidResponseDialogOnClickListener(String msg) {
                // An invalid response closes the scanner once its dialog is dismissed.
                finish();
            }
        });
    }
}
