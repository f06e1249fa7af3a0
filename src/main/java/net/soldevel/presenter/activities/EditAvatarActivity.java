/*
 * Lets the user pick a gallery image, crop it and upload it as their avatar. The picker opens as
 * soon as the screen is created. A picked image is loaded into the crop view, and any result other
 * than RESULT_OK closes the screen. The right action-bar button uploads the cropped bitmap with
 * the current avatar id. When no avatar id exists yet, the new file id is registered through
 * PostAPI before the id and bitmap are stored in GlobalVars.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.Crop.CropView;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FileUploadType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.UploadImageUtil;
import net.soldevel.presenter.Callback.ApiCallback;

public class EditAvatarActivity extends BaseActivity {

    private CropView mImageView;
    private View mActionBarLeftImageView;
    private View mActionBarRightImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);

        findView();
        initView();
        pickFromGallery();
    }

    private void findView() {
        mActionBarLeftImageView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mActionBarRightImageView = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        mImageView = findViewById(R.id.edit_avatar_image_view);
    }

    private void initView() {
        mActionBarLeftImageView.setOnClickListener(view -> {
            finish();
        });

        mActionBarRightImageView.setOnClickListener(view -> {
            // The progress dialog opened here is dismissed only in the branch for an existing
            // avatar.
            showProgressDialog();
            avatarUploadToken();
        });
    }

    private void avatarUploadToken() {
         Bitmap bitmap = mImageView.getCroppedBitmap();

        // The current avatar id is passed to the upload, and the result callback then branches on
        // whether that id is empty.
        UploadImageUtil.upload(mActivity, bitmap, GlobalVars.getAvatarId(), FileUploadType.AVATAR, upload -> {
            // 沒有頭像
            if (TextUtils.isEmpty(GlobalVars.getAvatarId())) {
                setResourceUploadId(upload.getFileId(), bitmap);
            } else {
                // With an existing id, only the cached bitmap is replaced.
                GlobalVars.setAvatarBitmap(bitmap);
                dismissProgressDialog();
                finish();
            }
            return null;
        }, () -> {
            return null;
        });
    }

    private void setResourceUploadId(String resourceUploadId, Bitmap bitmap) {
        PostAPI.getInstance().setResourceUploadId(resourceUploadId, new ApiCallback(mActivity,  APItype.setResourceUploadId) {
            @Override
            public void onValidResponse(Object response) {
                // The id and bitmap are stored only after the server accepts the new upload id.
                GlobalVars.setAvatarId(resourceUploadId);
                GlobalVars.setAvatarBitmap(bitmap);
                EditAvatarActivity.this.finish();
            }
        });
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, RequestCodeUtil.PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as leaving the picker without a choice, finishes
        // the screen, because there is nothing to crop.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCodeUtil.PICK_IMAGE:
                    // Setting the bitmap is posted to the view's message queue, so it runs after
                    // the work already queued there.
                    mImageView.post(() -> {
                         mImageView.setImageBitmap(ImageUtil.getResizedBitmap(data.getData()));
                    });
                    break;
                default:
                    break;
            }
        } else {
            finish();
        }
    }
}
