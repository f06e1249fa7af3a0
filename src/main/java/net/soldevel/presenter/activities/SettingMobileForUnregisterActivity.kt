/*
 * Runs the final sign-up step: it verifies a mobile number, then registers the member with account
 * details carried in from the previous screen. newIntent packs a RegistrationData into the intent,
 * and onCreate unpacks it into mRegistrationData. The send button runs setMobile and then
 * register, and each request starts only after the previous one returns a valid response.
 * completeCheck blocks the send button until a verification code has been sent. On success the
 * screen opens ImportantInfoActivity and finishes.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import java.io.Serializable

import kotlin.jvm.JvmStatic

import net.soldevel.Helper.PushManager
import net.soldevel.ImportantInfoActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback

class SettingMobileForUnregisterActivity : BaseSettingMobileActivity() {
    /**
     * Stays null when the intent has no registration extra; register then passes null for every
     * field.
     */
    private var mRegistrationData: RegistrationData? = null
    // set once the verification code has been sent
    private var completeCheck:Boolean=false
    val mobile = "";
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast expects the extra that newIntent stores; any other Serializable under this key
        // would throw ClassCastException.
        intent?.getSerializableExtra(KEY_REGISTRATION_DATA)?.let {
            mRegistrationData = it as RegistrationData
        }
    }

    override fun setView() {
        super.setView()
        // hide password
        findViewById<View>(R.id.password_edit_text).visibility = View.GONE
        // set button text
        findViewById<Button>(R.id.send_button).text = ResourceUtil.getString(R.string.action_regist_short)

    }

    override fun backOnClickListener() {
        DialogUtil.showCancelRegisterDialog(mActivity)
    }

    override fun verificationOnClickListener() {
        showProgressDialog()
        PostAPI.getInstance().sendMobileVerification(selectedDialogItem.code,
                findViewById<EditText>(R.id.mobile_edit_text).text.toString(),
                "",
                true,
                object : ApiCallback(mActivity as Activity, APItype.sendMailVerification) {
                    override fun onValidResponse(response: Any) {
                        verificationManager.disableSendVerificationButton()
                        verificationManager.countdown(mActivity as Activity)
                        completeCheck=true
                    }
                }
        )
    }

    override fun sendButtonOnClickListener() {
        // Presses before a successful verification request are ignored without any message. The
        // flag is never reset, so every later press runs setMobile again.
        if (completeCheck) {
            showProgressDialog()
            setMobile()
        }
    }

    /**
     * The password field is hidden, so a blank password is sent with the true flag, as in the
     * verification request.
     */
    private fun setMobile() {
        PostAPI.getInstance().setMobile(
                "",
                findViewById<EditText>(R.id.verification_text_view).text.toString(),
                selectedDialogItem.code,
                findViewById<EditText>(R.id.mobile_edit_text).text.toString(),
                true,
                object : ApiCallback(mActivity as Activity, APItype.setMobile) {
                    override fun onValidResponse(response: Any) {
                        GlobalVars.setMemberCountryCode(selectedDialogItem.code)
                        GlobalVars.setMemberMobile(findViewById<EditText>(R.id.mobile_edit_text).text.toString())
                        register()
                    }
                }
        )
    }

    private fun register() {
        // The new-registration mark is set from the login state before the register request
        // starts.
        GlobalVars.setIsNewRegistered(!GlobalVars.isIsLogin())
        // Each RegistrationData value is sent as is, or as null if nothing was passed in, along
        // with the push registration id from PushManager.
        PostAPI.getInstance().memberRegister(
                mRegistrationData?.mReferralCode,
                mRegistrationData?.mAccount,
                mRegistrationData?.mLoginPassword,
                mRegistrationData?.mTransactionPassword,
                mRegistrationData?.mNickName,
                PushManager.getRegistrationId(mActivity as Context),
                object : ApiCallback(mActivity as Activity, APItype.memberRegist) {
                    override fun onValidResponse(response: Any) {
                        // Redirects this activity's intent, registration extra included, to
                        // ImportantInfoActivity. Calling finish removes this screen so back cannot
                        // reach it.
                        startActivity(intent.setClass(mActivity, ImportantInfoActivity::class.java))
                        finish()
                    }
                })
    }

    /**
     * Carries the earlier sign-up fields between screens. It is Serializable so it can travel as
     * an intent extra, and every field starts as an empty string.
     */
    class RegistrationData : Serializable{
        var mReferralCode =""
        var mNickName = ""
        var mAccount = ""
        var mLoginPassword = ""
        var mTransactionPassword = ""

    }

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_REGISTRATION_DATA"

        /**
         * JvmStatic lets Java call newIntent without going through Companion. The explicit
         * Serializable cast selects the putExtra overload that onCreate reads back with
         * getSerializableExtra.
         */
        @JvmStatic
        fun newIntent(context: Context, registrationData: RegistrationData): android.content.Intent {
            return Intent(context, SettingMobileForUnregisterActivity::class.java).putExtra(KEY_REGISTRATION_DATA, registrationData as Serializable)
        }
    }
}
