/*
 * Shows a base64 image held in GlobalVars in a crop view and lets the user save it to storage.
 * onCreate closes the screen at once when no image is stored; otherwise it wires the buttons and
 * then loads the image. The save icon goes through a permission check that either saves right away
 * or asks for permission, in which case onRequestPermissionsResult does the save. The image string
 * is read from GlobalVars again for display and for each save, so it must stay set while this
 * screen is open.
 */
package net.soldevel.presenter.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import net.soldevel.BaseActivityKotlin
import net.soldevel.CustomViews.Crop.CropView
import net.soldevel.CustomViews.DefaultToast
import net.soldevel.R
import net.soldevel.Utils.ConvertUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ImageUtil
import net.soldevel.Utils.PermissionUtil
import net.soldevel.Utils.RequestCodeUtil

class SourceImageActivity : BaseActivityKotlin() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_source_image)
        // TextUtils.isEmpty counts null as empty, so a missing or blank string both finish here;
        // the return keeps initView and setView from running with nothing to decode.
        if (TextUtils.isEmpty(GlobalVars.getTempBase64Image())) {
            finish()
            return
        }
        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        // The top-right icon is the save action; it saves only after the permission check passes.
        findViewById<ImageView>(R.id.action_bar_right_icon_image_view).setOnClickListener { checkWriteExternalStoragePermission() }
    }

    private fun checkWriteExternalStoragePermission() {
        // From Android 10 (Q) MediaStore saves without this permission, which is never granted from 13 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q || PermissionUtil.hasPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            saveImage()
        else
            PermissionUtil.requestPermission(
                    mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE
            )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // REQUEST_WRITE_EXTERNAL_STORAGE must match the request code used in
        // checkWriteExternalStoragePermission. A cancelled request gives empty grantResults, which
        // shows the failure toast.
        if (requestCode == RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE)
            // Only one result that is granted leads to a save; a denial or any other result shows
            // the failure toast.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                saveImage()
            else
                DefaultToast.show(R.string.save_failed)
    }

    private fun saveImage() {
        // The stored string is decoded again here, so the saved bitmap is not the resized copy
        // handed to the crop view.
        ImageUtil.saveImage(this, ConvertUtil.toBitmap(GlobalVars.getTempBase64Image()))
    }

    private fun setView() {
        // Wait for layout so the crop view has its measured size
        findViewById<CropView>(R.id.source_crop_view).post {
            // Decodes the stored image and scales it to the crop view's measured height and width,
            // passed in that order.
            findViewById<CropView>(R.id.source_crop_view).setImageBitmap(
                    ImageUtil.getResizedBitmap(
                            ConvertUtil.toBitmap(
                                    GlobalVars.getTempBase64Image()
                            ),
                            findViewById<CropView>(R.id.source_crop_view).measuredHeight,
                            findViewById<CropView>(R.id.source_crop_view).measuredWidth
                    ))
        }

    }
}
