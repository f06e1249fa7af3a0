/*
 * Handles the email step of sign-up for a member who is not yet registered. The password field is
 * hidden, the send button reads "next", and back opens the cancel-registration dialog. Both
 * requests pass a blank password with the flag set to true. After setMail succeeds, the typed
 * address is saved in GlobalVars.memberMail. Skipping clears that value instead, and both paths
 * then go through goNextView to ReceiveTypeAddBankActivity.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback

class SettingMailForUnregisterActivity : BaseSettingMailActivity() {

    override fun setView() {
        super.setView()

        // hide password
        findViewById<View>(R.id.password_edit_text).visibility = View.GONE

        // set button text
        findViewById<Button>(R.id.send_button).text = ResourceUtil.getString(R.string.next)

    }

    override fun backOnClickListener() {
        DialogUtil.showCancelRegisterDialog(mActivity)
    }

    override fun verificationOnClickListener() {
        showProgressDialog()
        // The password field is hidden in this flow, so it is never read and a blank value is
        // passed.
        PostAPI.getInstance().sendMailVerification(
                findViewById<EditText>(R.id.email_edit_text).text.toString(),
                "",
                true,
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
                "",
                findViewById<EditText>(R.id.verification_text_view).text.toString(),
                findViewById<EditText>(R.id.email_edit_text).text.toString(),
                true,
                object : ApiCallback(mActivity as Activity, APItype.setMail) {
                    override fun onValidResponse(response: Any) {
                        GlobalVars.memberMail = findViewById<EditText>(R.id.email_edit_text).text.toString()
                        goNextView()
                    }
                }
        )


    }

    override fun skipOnClickListener() {
        // Overwrites any address kept from earlier, so skipping never carries a previously entered
        // email forward.
        GlobalVars.memberMail = ""
        goNextView()
    }

    private fun goNextView() {
        // Reuses this activity's own intent, so any extras it arrived with travel on, and adds
        // isRegister=true. Calling finish afterwards means back from the next screen cannot return
        // here.
        startActivity(intent.setClass(mActivity, ReceiveTypeAddBankActivity::class.java)
                .putExtra("isRegister", true)
        )
        finish()
    }

}
