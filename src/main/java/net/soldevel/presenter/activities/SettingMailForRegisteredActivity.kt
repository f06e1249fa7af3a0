/*
 * Lets an already registered member change their email address. Back simply closes the screen, and
 * the verification link sends the typed email and password. The send button submits the password,
 * the verification code and the email together. Each click shows the progress dialog before the
 * request goes out. A valid verification response disables the send-verification button and starts
 * its countdown. A valid setMail response stores the address in GlobalVars.memberMail and shows an
 * info dialog that closes the screen when dismissed.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback

class SettingMailForRegisteredActivity : BaseSettingMailActivity() {
    override fun setView() {
        super.setView()
        // Only this flow removes the skip option. The unregistered subclass keeps it and handles
        // it in skipOnClickListener.
        findViewById<View>(R.id.skip_text_view).visibility = View.GONE
    }

    override fun backOnClickListener() {
        finish()
    }

    override fun verificationOnClickListener() {
        showProgressDialog()
        // The flag is false here, while SettingMailForUnregisterActivity passes true together with
        // a blank password.
        PostAPI.getInstance().sendMailVerification(
                findViewById<EditText>(R.id.email_edit_text).text.toString(),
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
        PostAPI.getInstance().setMail(
                findViewById<EditText>(R.id.password_edit_text).text.toString(),
                findViewById<EditText>(R.id.verification_text_view).text.toString(),
                findViewById<EditText>(R.id.email_edit_text).text.toString(),
                false,
                object : ApiCallback(mActivity as Activity, APItype.setMail) {
                    override fun onValidResponse(response: Any) {
                        // The address is read again from the field when the response arrives, not
                        // taken from the value that was sent.
                        GlobalVars.memberMail = findViewById<EditText>(R.id.email_edit_text).text.toString()
                        DialogUtil.showInfo(mActivity, R.string.set_successfully,
                                DialogInterface.OnClickListener { _, _ -> finish() })
                    }
                }
        )
    }
}
