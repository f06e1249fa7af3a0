/*
 * Shows the current user's payee QR code with the app logo drawn in its centre, and lets the user
 * save a screenshot of the screen. The QR payload is built from the logged-in user's account,
 * nickname, uid and the current time; it is serialised to JSON, encrypted and placed after a fixed
 * prefix. setView runs again in onResume, so a new code with a new timestamp is drawn every time
 * the screen comes back into view. The screenshot button first checks the storage permission and,
 * if it is held, renders the whole window into a bitmap and passes it to ImageUtil.
 */
package net.soldevel.Fragment

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.google.zxing.BarcodeFormat

import java.util.Date

import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.GsonUtil
import net.soldevel.Utils.ImageUtil
import net.soldevel.Utils.MetricUtil
import net.soldevel.Utils.PermissionUtil
import net.soldevel.Utils.QrCodeEncoder
import net.soldevel.Utils.QrCodeInfoUtil
import net.soldevel.Utils.RequestCodeUtil

class PayeeQrCodeFragment: BaseFragmentKotlin() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_payee_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setView()
    }

    override fun onResume() {
        super.onResume()
        setView()
    }

    private fun initView() {
        // Only the click handler is set up here; the image itself is drawn by setView.
        requireView().findViewById<Button>(R.id.screenshot_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                checkWriteExternalStoragePermission()
            }
        })
    }

    private fun setView() {
        requireView().findViewById<ImageView>(R.id.payee_qrcode_image_view).setImageBitmap(mergeBitmaps(getLogo(), getQrCode()))
    }

    private fun getQrcodeString(): String {
        // The encrypted JSON of a newly built PayeeData is appended to a fixed prefix, so each
        // call encodes the time at which it was made.
        return "goubao:///?action=qrCodePayment&data=" + QrCodeInfoUtil.encrypt(createPayeeData().let { GsonUtil.toJson(it) })
    }

    private fun getQrCode(): Bitmap {
        // The code is a square whose side is 58% of the screen width; for example, a 1080 px wide
        // screen gives (1080 * 0.58).toInt() = 626 px.
        val size: Int = (MetricUtil.getScreenWidth(mActivity!!) * 0.58).toInt()
        return QrCodeEncoder.encodeAsBitmap(getQrcodeString(), BarcodeFormat.QR_CODE, size, size)
    }

    private fun getLogo(): Bitmap {
        return BitmapFactory.decodeResource(resources, R.drawable.icon_logo)
    }

    private fun createPayeeData(): PayeeData {
       // createDate is stamped with the current time, to the millisecond, using the dash date-time
       // format.
       return PayeeData().setAccount(GlobalVars.account)
           .setNickName(GlobalVars.getMemberNick())
           .setUid(GlobalVars.memberUid)
           .setCreateDate(DateFormatterUtil.getFormatterDate(Date(), DateFormatterUtil.Formatter.DATE_TIME_MILLISECOND_DASH))
    }

    fun mergeBitmaps(logo: Bitmap?, qrcode: Bitmap) :Bitmap{
        // The result has the QR code's size and config; the QR code is drawn first, and the logo
        // is then drawn over it.
        var combinedBitmap = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        var canvas = Canvas(combinedBitmap)
        var width = canvas.width
        var height = canvas.height
        canvas.drawBitmap(qrcode, Matrix(), null)
        // logo is scaled to a fifth of the QR code and drawn in its centre
        val resizeLogo = Bitmap.createScaledBitmap(logo!!, width / 5, height / 5, true)
        // Centres the logo; for a 626 px code the logo is 125 px, so it is drawn at (626 - 125) /
        // 2 = 250 on both axes.
        var centreX = (width  - resizeLogo.width) / 2
        var centreY = (height - resizeLogo.height) / 2

        canvas.drawBitmap(resizeLogo, centreX.toFloat(), centreY.toFloat(), null)
        return combinedBitmap
    }

    private fun takeScreenshot() {
        val bitmap = getBitmapFromView()
        ImageUtil.saveImage(mActivity, bitmap)
    }

    private fun getBitmapFromView(): Bitmap {
        // The bitmap matches the window's root view in size and is drawn from it, so it captures
        // everything in the window, not just the QR image.
        val bitmap = Bitmap.createBitmap(
            mActivity!!.window.decorView.rootView.width,
            mActivity!!.window.decorView.rootView.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        mActivity!!.window.decorView.rootView.draw(canvas)
        return bitmap
    }

    private fun checkWriteExternalStoragePermission() {
        // Without the permission only a request is made with code REQUEST_WRITE_EXTERNAL_STORAGE;
        // this method takes no screenshot after it is granted.
        if(PermissionUtil.hasPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            takeScreenshot()
        else
            PermissionUtil.requestPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE)
    }

}
