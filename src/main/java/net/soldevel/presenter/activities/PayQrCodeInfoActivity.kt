/*
 * Shows the QR code for one order and lets the user save it as an image. onCreate reads the order
 * id and serial from the intent, opens a progress dialog and requests the order detail. When an
 * order comes back, getImage loads the QR bitmap, shows it on the UI thread and then closes the
 * dialog; the failure paths show an error dialog that finishes the activity. The save button
 * checks the storage-write permission and saves the displayed bitmap at once, or after
 * onRequestPermissionsResult reports a grant.
 */
package net.soldevel.presenter.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import net.soldevel.BaseActivityKotlin
import net.soldevel.CustomViews.DefaultToast
import net.soldevel.Dialog.CustomProgressDialog
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.ImageUtil
import net.soldevel.Utils.PermissionUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.Callback.GenericCallback
import net.soldevel.presenter.entities.OrderDetail
import net.soldevel.presenter.interfaces.BaseOrder

class PayQrCodeInfoActivity : BaseActivityKotlin() {

    private val mQrCodeImageView by bindView<ImageView>(R.id.qr_code_image_view)
    private val mActionBarRightView by bindView<View>(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view)
    private val mSaveView by bindView<View>(R.id.save_button)

    /**
     * These are assigned in initMember and then read by orderdetail, so they must be set before
     * any API call.
     */
    private lateinit var mOrderId: String
    private lateinit var mOrderSerial: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pay_qr_code_info)
        initMember()
        setView()
        // The order matters: initMember must run first because callApi reads the lateinit order
        // fields.
        callApi()
    }

    private fun callApi() {
        showProgressDialog()
        orderdetail()
    }

    private fun initMember() {
        // A missing extra becomes an empty string, so the request is still sent rather than the
        // read throwing.
        mOrderId = intent.getStringExtra(KEY_ORDER_ID) ?: ""
        mOrderSerial = intent.getStringExtra(KEY_ORDER_SERIAL) ?: ""
    }

    private fun setView() {
        mActionBarRightView.setOnClickListener { finish() }
        mSaveView.setOnClickListener { checkWriteExternalStoragePermission() }
    }

    private fun checkWriteExternalStoragePermission() {
        if (PermissionUtil.hasPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage()
        } else {
            PermissionUtil.requestPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {

            RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // The permission counts as granted only if there is exactly one result and it is
                // granted. An empty array, as when the request is cancelled, falls through to the
                // toast.
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage()
                } else {
                    DefaultToast.show(R.string.save_failed)
                }
            }
        }
    }

    private fun saveImage() {
        // This takes the bitmap currently shown in the view, which getImage placed there after the
        // order loaded.
        val drawable = mQrCodeImageView.drawable as BitmapDrawable
        ImageUtil.saveImage(this, drawable.bitmap)
    }

    private fun orderdetail() {
        PostAPI.getInstance().orderdetail(mOrderId, mOrderSerial,
                object : ApiCallback(mActivity, APItype.orderdetail) {
                    override fun onValidResponse(response: Any) {
                        val order = (response as OrderDetail).order

                        if (order == null) {
                            showFailDialog()

                        } else {
                            getImage(order)
                        }
                    }

                    // Returning false keeps the progress dialog open after the order detail
                    // arrives, so it stays visible while the QR bitmap downloads. getImage's
                    // callbacks close it.
                    override fun isDismissProgressDialog(): Boolean = false

                    // After an invalid response, clicking the error dialog closes this screen.
                    override fun showInvalidResponseDialogOnClickListener(errorCode: String) {
                        finish()
                    }
                })
    }

    private fun getImage(baseOrder: BaseOrder) {

        // Both callbacks switch to the UI thread with runOnUiThread before they touch the image
        // view or the dialogs.
        ImageUtil.getResourceManagerSystem(getQrcodeResourceId(baseOrder), object : GenericCallback<Bitmap> {
            override fun onSuccess(response: Bitmap) {

                mActivity.runOnUiThread(Runnable {
                    mQrCodeImageView.setImageBitmap(response)

                    CustomProgressDialog.dismiss()
                })
            }

            override fun onFailure() {
                mActivity.runOnUiThread(Runnable {
                    CustomProgressDialog.dismiss()
                    showFailDialog()
                })
            }
        })
    }

    private fun getQrcodeResourceId(baseOrder: BaseOrder): String {
        // If CheckUtil says the order's origin platform uid is the current member, the locker's
        // own QR resource id is used. Otherwise the origin platform's id is chosen by the order's
        // lockerPayType.
        return if (CheckUtil.isSelfMemberUid(baseOrder.originPlatformUid)) {
            baseOrder.lockerQrCodeResId
        } else {
            baseOrder.getOriginQrCodeResId(baseOrder.lockerPayType)
        }
    }

    private fun showFailDialog() {
        // The error dialog reuses the save_failed message, and its click listener finishes the
        // activity.
        DialogUtil.showErrorMessage(mActivity, R.string.save_failed,
                DialogInterface.OnClickListener { _, _ -> finish() })
    }

    companion object {
        private val KEY_ORDER_ID = "key_order_id"
        private val KEY_ORDER_SERIAL = "key_order_serial"

        @JvmStatic
        fun newIntent(context: Context, orderId: String, orderSerial: String): Intent {

            return Intent(context, PayQrCodeInfoActivity::class.java)
                    .putExtra(KEY_ORDER_ID, orderId)
                    .putExtra(KEY_ORDER_SERIAL, orderSerial)
        }
    }
}
