/*
 * Captures a photo through CameraActivity, previews it uncropped, and uploads it as the third
 * verification step. As in the other photo step, the button's label decides whether a press opens
 * the camera or uploads. onActivityResult keeps the decoded bitmap in mImageBitmap, and kycupload3
 * encodes and signs that bitmap. A valid response marks stage 3 as submitted in the shared KycInfo
 * and finishes the activity.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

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

public class UserAuthentication3stActivity extends BaseActivity {

    private ImageView backTextView;
    private Button take_pic_button;
    private Bitmap mImageBitmap;
    private ImageView user_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_authentication_3st);
        findView();
        setAllEvent();
    }

    private void findView() {
        take_pic_button = findViewById(R.id.take_pic_button);
        user_image = findViewById(R.id.user_image);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
    }

    private void setAllEvent() {
        take_pic_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only after a photo has been accepted does the label read "upload", so an upload
                // never comes before a capture.
                if (take_pic_button.getText().toString().equals(ResourceUtil.getString(R.string.upload))) {
                    kycupload3();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, CameraActivity.class);
                    intent.putExtra("authenticationStep", "3st");
                    startActivityForResult(intent, GlobalVars.REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        backTextView.setOnClickListener(view -> finish());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than a successful capture for this request code are ignored, and the
        // button keeps its current label.
        if (requestCode == GlobalVars.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            File file = new File(data.getStringExtra("result"));
            if (file.exists()) {
                mImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A landscape or square photo is rotated 90 degrees for the preview only; the
                // stored bitmap is unrotated. The border drawable is applied only once a photo is
                // shown.
                if (mImageBitmap.getWidth() >= mImageBitmap.getHeight())
                    user_image.setRotation(90);
                user_image.setImageBitmap(mImageBitmap);
                user_image.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.imag_border_auth3_show));
                take_pic_button.setText(R.string.upload);
            }
        }
    }

    private void kycupload3() {
        showProgressDialog();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The whole photo is sent
        // unscaled and uncropped.
        mImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String comfrontBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        // The signed text joins country code, mobile, "Android", the Base64 image and the token
        // with no separators. This image string is the same one passed to kycupload3.
        String sign = sha256Hex(GlobalVars.memberCountryCode + GlobalVars.memberMobile + "Android" + comfrontBase64 + GlobalVars.access_token);
        PostAPI.getInstance().kycupload3(GlobalVars.memberCountryCode, GlobalVars.memberMobile, comfrontBase64, sign, new ApiCallback(mActivity, APItype.kycupload3) {
            @Override
            public void onValidResponse(Object response) {
                GlobalVars.getKycInfo().setKycStage3IsSet(true);
                UserAuthentication3stActivity.this.finish();
            }
        });
    }
}
