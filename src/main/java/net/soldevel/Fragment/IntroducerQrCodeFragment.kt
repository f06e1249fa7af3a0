/*
 * Shows the user's introducer QR code and referral code, with copy buttons and a way to save a
 * screenshot. The QR image is built as follows: introducer data stamped with the current time is
 * made into JSON, encrypted, put into a deep link, encoded as a QR bitmap, and overlaid with the
 * logo. setView runs in onViewCreated and again in every onResume, so each display encodes a fresh
 * timestamp. On first display it runs twice, because onResume follows onViewCreated. The
 * screenshot button saves the whole window only when write-storage permission is already granted.
 */
package net.soldevel.Fragment

import android.Manifest.permission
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
import android.widget.TextView

import com.google.zxing.BarcodeFormat

import java.util.Date

import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.GsonUtil
import net.soldevel.Utils.ImageUtil
import net.soldevel.Utils.MetricUtil
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.PermissionUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.QrCodeEncoder
import net.soldevel.Utils.QrCodeInfoUtil
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.Utils.ResourceUtil

class IntroducerQrCodeFragment : BaseFragmentKotlin() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_introducer_qr_code, container, false)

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
        // The screenshot button goes through the permission check rather than saving directly.
        requireView().findViewById<Button>(R.id.screenshot_button).setOnClickListener { checkWriteExternalStoragePermission() }
        OnClickListenerUtil.setCopyOnClickListener(
            requireView().findViewById<ImageView>(R.id.copy_official_url_button),
            PostAPI.DomainUrl.OFFICIAL.pureUrl
        )
        // The UID is read once here, so the copied value does not change until the view is
        // recreated, while setView refreshes the displayed code on each resume.
        OnClickListenerUtil.setCopyOnClickListener(
            requireView().findViewById<ImageView>(R.id.copy_introduce_code_button),
            GlobalVars.getUsdtUID()
        )
    }

    private fun setView() {
        requireView().findViewById<ImageView>(R.id.introducer_qr_code_image_view)
            .setImageBitmap(mergeBitmaps(getLogo(), getQrCode()))
        requireView().findViewById<TextView>(R.id.my_introduce_code_text_view).apply {
            // The same UID fills the my_referral_code string placeholder.
            text = ResourceUtil.getString(R.string.my_referral_code, GlobalVars.getUsdtUID())
        }
    }

    // Deep link carrying the encrypted introducer data as JSON
    private val qrcodeString: String
        get() {
            // createDate has millisecond precision, so two builds almost never produce the same
            // payload or QR image.
            val introducerJson = GsonUtil.toJson(createIntroducerData())
            return "goubao:///?action=introducerQrCode&data=" + QrCodeInfoUtil.encrypt(introducerJson)
        }

    private fun getQrCode(): Bitmap {
        // The QR code is square at 58% of the screen width; for a 1080-pixel screen, 626.4 is
        // truncated to 626.
        val qrcodeWidth = (MetricUtil.getScreenWidth(mActivity) * 0.58).toInt()
        return QrCodeEncoder.encodeAsBitmap(
            qrcodeString,
            BarcodeFormat.QR_CODE,
            qrcodeWidth,
            qrcodeWidth
        )
    }

    private fun getLogo(): Bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_logo)

    private fun createIntroducerData(): IntroducerData = IntroducerData()
        .setUid(GlobalVars.memberUid)
        .setIntroducerID(GlobalVars.getUsdtUID())
        .setCreateDate(
            DateFormatterUtil.getFormatterDate(
                Date(),
                DateFormatterUtil.Formatter.DATE_TIME_MILLISECOND_DASH
            )
        )

    // Draws the logo, scaled to a fifth of the QR code, centred on top of it
    private fun mergeBitmaps(logo: Bitmap, qrcode: Bitmap): Bitmap {
        // The QR bitmap's config is reused so the merged image matches its pixel format.
        val mergedBitmap = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        val canvas = Canvas(mergedBitmap)
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        // An identity Matrix draws the QR code at the origin, unscaled, covering the whole canvas.
        canvas.drawBitmap(qrcode, Matrix(), null)
        // Integer division sets the size: for 626, the logo becomes 125 by 125 whatever its own
        // aspect ratio, and its top-left corner sits at (626 − 125) / 2 = 250.
        val resizedLogo = Bitmap.createScaledBitmap(logo, canvasWidth / 5, canvasHeight / 5, true)
        canvas.drawBitmap(resizedLogo,
            ((canvasWidth - resizedLogo.width) / 2).toFloat(),
            ((canvasHeight - resizedLogo.height) / 2).toFloat(),
            null
        )
        return mergedBitmap
    }

    private fun takeScreenshot() {
        ImageUtil.saveImage(mActivity, bitmapFromView)
    }

    private val bitmapFromView: Bitmap
        get() {
            // The capture is sized to the window's root view. At 1080 by 2340 in ARGB_8888 (4
            // bytes per pixel), that is about 10 MB per screenshot.
            val rootView = mActivity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawing the live hierarchy captures whatever is on screen, including the current QR
            // image and referral text.
            mActivity.window.decorView.rootView.draw(canvas)
            return bitmap
        }

    private fun checkWriteExternalStoragePermission() {
        // When permission is missing this call only requests it with code
        // REQUEST_WRITE_EXTERNAL_STORAGE and saves nothing.
        if (PermissionUtil.hasPermission(mActivity, permission.WRITE_EXTERNAL_STORAGE)) takeScreenshot()
        else PermissionUtil.requestPermission(
            mActivity,
            permission.WRITE_EXTERNAL_STORAGE,
            RequestCodeUtil.REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }
}
