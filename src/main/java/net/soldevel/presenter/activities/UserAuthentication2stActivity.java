/*
 * Takes a photo through CameraActivity, crops it to a central band, previews it, and uploads it as
 * the second verification step. One button does both jobs: its label decides whether a press opens
 * the camera or uploads. onActivityResult stores the cropped bitmap in croppedBmp and relabels the
 * button, and kycupload2 later compresses and signs that same bitmap. A valid response marks stage
 * 2 as submitted in the shared KycInfo and closes the screen.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.activities.camera.CameraActivity;

public class UserAuthentication2stActivity extends BaseActivity {

    private ImageView backTextView;
    private Button take_pic_button;
    private Bitmap croppedBmp;
    private ImageView user_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_authentication_2st);
        take_pic_button = findViewById(R.id.take_pic_button);
        user_image = findViewById(R.id.user_image);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        setAllEvent();
    }

    private void setAllEvent() {
        take_pic_button.setOnClickListener(view -> {
            // The label is compared with the upload resource string in the current locale. It only
            // reads "upload" after onActivityResult accepts a photo, so the first press always
            // opens the camera.
            if (take_pic_button.getText().toString().equals(ResourceUtil.getString(R.string.upload))) {
                kycupload2();
            } else {
                Intent intent = new Intent();
                intent.setClass(mActivity, CameraActivity.class);
                intent.putExtra("authenticationStep", "2st");
                // REQUEST_IMAGE_CAPTURE must match the request code checked in onActivityResult.
                // The "result" extra sent back holds the photo's file path.
                startActivityForResult(intent, GlobalVars.REQUEST_IMAGE_CAPTURE);
            }
        });

        backTextView.setOnClickListener(view -> finish());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled captures are ignored, and the button keeps its current
        // label.
        if (requestCode == GlobalVars.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            File file = new File(data.getStringExtra("result"));
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Width equal to height also takes this branch. For a 4000x3000 photo, the strip
                // starts at x = 1200 and is 2200 wide at full height. The preview is rotated 90
                // degrees on screen only, so the uploaded bitmap keeps its original orientation.
                if (bmp.getWidth() >= bmp.getHeight()) {
                    croppedBmp = Bitmap.createBitmap(bmp, (int) (bmp.getWidth() * 0.30), 0, (int) (bmp.getWidth() * 0.55), bmp.getHeight());
                    user_image.setImageBitmap(croppedBmp);
                    user_image.setRotation(90);
                } else {
                    // In portrait the band runs horizontally instead. For 3000x4000 it starts at y
                    // = 1200 and is 2200 tall at full width.
                    croppedBmp = Bitmap.createBitmap(bmp, 0, (int) (bmp.getHeight() * 0.30), bmp.getWidth(), (int) (bmp.getHeight() * 0.55));
                    user_image.setImageBitmap(croppedBmp);
                }
                take_pic_button.setText(R.string.upload);
            }
        }
    }

    private void kycupload2() {
        showProgressDialog();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 40 makes the payload smaller before encoding. Base64.DEFAULT wraps
        // lines, and those line breaks are part of both the signed text and the value sent.
        croppedBmp.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String selfieBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        String sign = sha256Hex(GlobalVars.memberCountryCode + GlobalVars.memberMobile + "Android" + selfieBase64 + GlobalVars.access_token);
        PostAPI.getInstance().kycupload2(GlobalVars.memberCountryCode, GlobalVars.memberMobile, selfieBase64, sign, new ApiCallback(mActivity, APItype.kycupload2) {
            @Override
            public void onValidResponse(Object response) {
                GlobalVars.getKycInfo().setKycStage2IsSet(true);
                UserAuthentication2stActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
