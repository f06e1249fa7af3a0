/*
 * Lets a registered member change their mobile number. Verification is requested with the country
 * code chosen in selectedDialogItem, the typed number and the password. The send button submits
 * the password, the code, the country code and the number together. Both clicks show the progress
 * dialog first, and a valid verification response disables the send-verification button and starts
 * its countdown. A successful setMobile stores the country code and number through GlobalVars
 * setters, then shows an info dialog whose button closes the screen.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback

class SettingMobileForRegisteredActivity : BaseSettingMobileActivity() {

    /**
     * Back closes the screen directly, and nothing is stored unless setMobile has already
     * succeeded.
     */
    override fun backOnClickListener() {
        finish()
    }

    override fun verificationOnClickListener() {
        showProgressDialog()
        // The country code is read from selectedDialogItem at click time, so it is whatever the
        // picker shows when the link is tapped.
        PostAPI.getInstance().sendMobileVerification(selectedDialogItem.code,
                findViewById<EditText>(R.id.mobile_edit_text).text.toString(),
                findViewById<EditText>(R.id.password_edit_text).text.toString(),
                false,
                object : ApiCallback(mActivity as Activity, APItype.sendMailVerification) {
                    override fun onValidResponse(response: Any) {
                        verificationManager.disableSendVerificationButton()
                        verificationManager.countdown(mActivity as Activity)

                    }
                }
        )

    }

    override fun sendButtonOnClickListener() {
        showProgressDialog()
        PostAPI.getInstance().setMobile(
                findViewById<EditText>(R.id.password_edit_text).text.toString(),
                findViewById<EditText>(R.id.verification_text_view).text.toString(),
                selectedDialogItem.code,
                findViewById<EditText>(R.id.mobile_edit_text).text.toString(),
                false,
                object : ApiCallback(mActivity as Activity, APItype.setMobile) {
                    override fun onValidResponse(response: Any) {
                        // Country code and number are written separately, each read from the
                        // picker and field as they are when the response arrives.
                        GlobalVars.setMemberCountryCode(selectedDialogItem.code)
                        GlobalVars.setMemberMobile(findViewById<EditText>(R.id.mobile_edit_text).text.toString())
                        DialogUtil.showInfo(mActivity, R.string.set_successfully,
                                DialogInterface.OnClickListener { _, _ -> finish() })
                    }
                }
        )
    }
}
