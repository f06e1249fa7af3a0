/*
 * Uploads a bitmap in two chained requests: the token request's success callback starts the file
 * request and passes along the access token it returned. Both requests go through PostAPI with
 * ApiCallback subclasses bound to the same activity, and results reach the caller only through its
 * two lambdas. One failure lambda is chosen up front and shared, so the token step and the file
 * step follow the same reporting rule.
 */
package net.soldevel.Utils

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.FileUploadType
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.AvatarUploadToken
import net.soldevel.presenter.entities.FileUpload

class UploadImageUtil {
    companion object {
        /**
         * Requests an upload token first, then uploads the bitmap with it. onValidResponse gets
         * the FileUpload result. onInvalidResponse fires when either step fails, except for
         * PaymentProof, which hears of a failure only in the E10702 branch below.
         */
        @JvmStatic fun upload(activity: Activity, bitmap: Bitmap, fileId: String, fileUploadType: FileUploadType, onValidResponse: (fileUpload:FileUpload) -> (Unit), onInvalidResponse: () -> (Unit)){
            // This lambda is chosen once and also passed into fileUpload, so a PaymentProof
            // failure in either step runs this no-op instead of the caller's lambda.
            val onStepFailed: () -> Unit = if (fileUploadType == FileUploadType.PaymentProof) ({}) else onInvalidResponse
            PostAPI.getInstance().avatarUploadToken(object: ApiCallback(activity, APItype.avatarUploadToken){
                override fun onValidResponse(response: Any){
                    var avatarUploadToken = response as AvatarUploadToken
                    var uploadToken = avatarUploadToken.accessToken
                    // The file request is sent only from here, so it never runs unless the token
                    // request succeeded.
                    fileUpload(activity, bitmap, fileId, uploadToken, fileUploadType, onValidResponse, onStepFailed)
                }
                override fun onInvalidResponse() {
                    onStepFailed()
                }
                override fun showInvalidResponseDialog(errorCode: String, message: String?, response: Any?) {
                    // E10702 shows its own message. PaymentProof's onInvalidResponse runs only
                    // here, after the dialog is clicked. Every other error code takes the default
                    // handling.
                    if (ErrorCodeUtil.ErrorCodeInfo.E10702.equals(errorCode)) {
                        // The listener ignores its dialog and which arguments; only the upload
                        // type decides whether the caller hears of the failure.
                        DialogUtil.showErrorCode(activity, errorCode, ResourceUtil.getString(R.string.upload_failed_video_file), DialogInterface.OnClickListener { dialog, which ->
                            if (fileUploadType == FileUploadType.PaymentProof) {
                                onInvalidResponse.invoke()
                            }
                        })
                    } else {
                        super.showInvalidResponseDialog(errorCode, message, response)
                    }
                }
                // This callback and the one in fileUpload both answer false, so both requests in
                // the chain give the same answer.
                override fun isDismissProgressDialog(): Boolean {
                    return false
                }
            })
        }

        private fun fileUpload(activity: Activity, bitmap: Bitmap, id: String, uploadToken: String, type: FileUploadType, validResponse: (fileUpload:FileUpload) -> (Unit), invalidResponse: () -> (Unit)){
            // ConvertUtil turns the bitmap into bytes before sending, and the callback is tagged
            // APItype.avatarUpload for every upload type, not only avatars.
            PostAPI.getInstance().fileUpload(ConvertUtil.toBytes(bitmap), id, uploadToken, type, object: ApiCallback(activity, APItype.avatarUpload){
                override fun onValidResponse(response: Any){
                    validResponse(response as FileUpload)
                }
                override fun onInvalidResponse() {
                    invalidResponse()
                }
                override fun isDismissProgressDialog(): Boolean {
                    return false
                }
            })
        }
    }
}
