/*
 * Captures QR code deep links, stores one in shared preferences under KEY_QR_CODE_INFO, and later
 * reads its action and parameter back; it also decodes QR images and AES-CFB encrypts or decrypts
 * QR payloads. saveUri accepts an intent's data URI with the goubao scheme, a scanner result in
 * the key_result extra with that scheme, or a URL whose Base64 link parameter is decoded and
 * stored instead. QrCodeInfoType.getType and getParameter parse whatever string is stored, so
 * saveUri must run before them, and removeUri clears it.
 */
package net.soldevel.Utils

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Base64

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

class QrCodeInfoUtil {
    /**
     * Each type pairs the action query value that selects it with the query key whose value
     * getParameter returns; NULL is the fallback.
     */
    enum class QrCodeInfoType(private val mAction: String, private val mParameterKey:String) {
        NULL("",""),
        DEPOSIT("deposit","id"),
        BIND("bind","id"),
        QRCODEPAYMENT("qrCodePayment","data"),
        INTRODUCERQRCODE("introducerQrCode","data");

        companion object {
            @JvmStatic
            fun getType(): QrCodeInfoType {
                // With nothing stored this returns NULL without parsing; otherwise the first type
                // whose action matches the stored link's action parameter wins, and a missing or
                // unknown action also gives NULL.
                return if (hasInfo()) {
                    val parser = Uri.parse(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_QR_CODE_INFO))
                    val action = parser.getQueryParameter("action")
                    values().firstOrNull { it.mAction == action } ?: NULL
                } else NULL
            }
        }
        fun getParameter():String? {
            // Parses the stored link again on each call, so it reflects whatever saveUri last
            // stored, not necessarily the link getType examined.
            val parameter =  Uri.parse(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_QR_CODE_INFO))
            return parameter.getQueryParameter(mParameterKey)
        }
    }
    companion object {
        /**
         * AES block size in bytes; in an encrypted string the IV fills the first 32 hex
         * characters.
         */
        private const val IV_LENGTH = 16

        @JvmStatic
        fun encrypt (message: String):String{
            // A fresh random IV per message makes the same text encrypt differently each time; it
            // is prefixed in hex so decrypt can recover it.
            val iv = ByteArray(IV_LENGTH)
            val rnd = SecureRandom()
            rnd.nextBytes(iv)
            // The key is the UTF-8 bytes of GlobalVars.qrCodePublicKey, and decrypt uses the same
            // key and mode.
            val encrypt = AesUtil.encryptAES(iv, GlobalVars.qrCodePublicKey.toByteArray(), message.toByteArray(), AesUtil.AesTransformation.CFB)
            return ConvertUtil.toHexString(iv) + ConvertUtil.toHexString(encrypt)
        }

        @JvmStatic
        fun decrypt(message:String):String {
            // Input shorter than 32 characters makes substring throw; the first 32 characters are
            // the IV and the rest is ciphertext.
            val iv = message.substring(0, IV_LENGTH * 2)
            val ivByte = ConvertUtil.toByte(iv)
            val messageByte = ConvertUtil.toByte(message.substring(IV_LENGTH * 2))
            val decrypt = AesUtil.decryptAES(ivByte,GlobalVars.qrCodePublicKey.toByteArray(),messageByte,AesUtil.AesTransformation.CFB)
            return String(decrypt, StandardCharsets.UTF_8)
        }

        @JvmStatic
        fun getQrCodeText(uri: Uri): String {
            val bitmap = ImageUtil.getResizedBitmap(uri)
            // 取得圖片的像素陣列
            val intArray = IntArray(bitmap.width * bitmap.height)
            // 讀取到陣列中
            bitmap.getPixels(
                intArray,
                0,
                bitmap.width,
                0,
                0,
                bitmap.width,
                bitmap.height
            )
            // Stays empty when no code is found, so callers get an empty string instead of an
            // exception.
            var code = ""
            try {
                // 建立	BinaryBitmap	物件
                val binBitmap = BinaryBitmap(
                    HybridBinarizer(
                        RGBLuminanceSource(
                            bitmap.width, bitmap.height, intArray
                        )
                    )
                )
                //	執行解碼，rawResult	中為	QR	Code	解碼之後的文字
                val rawResult = MultiFormatReader().decode(binBitmap)
                code = rawResult.text
            } catch (e: NotFoundException) {
                Logger.exception(e)
            }
            return code
        }

        @JvmStatic
        fun hasInfo():Boolean{
            // True for any non-empty stored string; its form is not checked here.
            return !TextUtils.isEmpty(
                SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_QR_CODE_INFO))
        }

        @JvmStatic
        fun hasUriInfo(intent: Intent): Boolean {
            // Checks only the intent's data scheme, which must start with goubao; the key_result
            // extra is ignored, unlike in isValidQrCodeUri(Intent).
            return intent.data?.scheme != null && intent.data!!.scheme!!.startsWith(URI_SCHEME)
        }

        @JvmStatic
        fun isValidQrCodeUri(intent: Intent): Boolean {
            // These are the same three cases saveUri accepts: a goubao data scheme, a goubao
            // scanner result, or a scanner result in the link-parameter format.
            return isValidQrCodeUri(intent?.data?.scheme) ||
                    isValidQrCodeUri(intent?.getStringExtra("key_result"))||
                    isValidQrCodeUriParameter(intent?.getStringExtra("key_result"))
        }

        @JvmStatic
        fun removeUri(){
            SharedPreferencesManager.getInstance().remove(SharedPreferencesManager.getInstance().KEY_QR_CODE_INFO)
        }

        @JvmStatic
        fun saveUri(intent:Intent) {
            val uri = intent.data?.toString()
            // The data URI takes precedence over the scanner extra; if no form matches, nothing is
            // stored and any earlier link remains.
            if (isValidQrCodeUri(uri)) {
                saveUri(intent.data?.toString())
            } else {
                val scannerUri = intent.getStringExtra("key_result")
                if (isValidQrCodeUri(scannerUri)) {
                    saveUri(scannerUri)
                }else if(isValidQrCodeUriParameter(scannerUri)) {
                    //將新版QRCode連結轉為舊連結
                    saveUri(formatQrCodeUri(scannerUri))
                }
            }
        }

        private fun isValidQrCodeUri(uri: String?):Boolean {
            return uri != null && uri.startsWith(URI_SCHEME)
        }

        /**
         * 判斷是否為新格式之QrCodeUri
         * Sample: https://app.example/handleUriApp?platform=rabbit&link=YWN0aW9uPWluZnJvZHVjZXJRcmNvZGUmZGF0YT1aSk5hZzRrQWw3NHZCZ0U0NTI1VWxmTHhGeEtBYXdrd1h6ZmZJdEszUUprPQ==
         * */
        private fun isValidQrCodeUriParameter(uriString: String?):Boolean {
            if (TextUtils.isEmpty(uriString)) {
                return false
            }
            val uri = Uri.parse(uriString)
            if (uri.getQueryParameter("link").isNullOrEmpty()) {
                return false
            }
            // A link value that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException; such a link is not valid.
            val decodedLink = try {
                Uri.parse(String(Base64.decode(uri.getQueryParameter("link"), Base64.DEFAULT), Charset.forName("UTF-8")))
            } catch (e: IllegalArgumentException) {
                return false
            }
            // Accepts the URL only if the decoded value parses to a URI that carries an action
            // query parameter.
            return uri.getQueryParameter("link") != null && decodedLink.getQueryParameter("action")!=null
        }

        /**
         * 舊格式為 goubao://applink?action=bind&id=qRCodeLoginID
         * 新格式為 https://app.example/handleUriApp?platform=rabbit&link=YWN0aW9uPWluZnJvZHVjZXJRcmNvZGUmZGF0YT1aSk5hZzRrQWw3NHZCZ0U0NTI1VWxmTHhGeEtBYXdrd1h6ZmZJdEszUUprPQ==
         * 將URL中的link做Base64，取得"舊格式"
         * */
        private fun formatQrCodeUri(uriString: String?):String {
            val uri = Uri.parse(uriString)
            val encodedLink = uri.getQueryParameter("link")
            // No error handling is needed here because the only caller, saveUri, passes only
            // strings that isValidQrCodeUriParameter has already decoded successfully.
            val link = String(Base64.decode(encodedLink, Base64.DEFAULT), Charset.forName("UTF-8"))
            return link
        }

        private fun saveUri(value: String?) {
            // Overwrites any link stored earlier.
            SharedPreferencesManager.getInstance().putString(SharedPreferencesManager.getInstance().KEY_QR_CODE_INFO,value)
        }

        private const val URI_SCHEME = "goubao"
        private const val KEY_ACTION = "action"
        private const val URI_PARAMETER_LINK = "link"
    }
}
