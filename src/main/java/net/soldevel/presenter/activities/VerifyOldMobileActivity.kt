/*
 * Screen that confirms the member's current mobile number with a one-time code before opening the
 * screen for setting a new number. onCreate inflates the layout, then initMember, initView and
 * setView run in that order. The send-code button requests an OTP of type VERIFY_OLD_MOBILE and,
 * on a valid response, passes control to verificationManager. The submit button posts the typed
 * code with the same type and, on a valid response, moves on to
 * SettingMobileForRegisteredActivity.
 */
package net.soldevel.presenter.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.MobileOtpType
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback

class VerifyOldMobileActivity : BaseActivity() {
    /**
     * Assigned in initMember, which onCreate runs before initView registers the click handlers, so
     * the send-code callback finds it set.
     */
    lateinit var verificationManager: VerificationManager
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_old_mobile)
        initMember()
        initView()
        setView()
    }
    
    private fun initMember() {
        val sendVerificationButton = findViewById<Button>(R.id.verification_button)
        verificationManager = VerificationManager(sendVerificationButton)
    }
    
    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener({
            finish()
        })
        
        findViewById<Button>(R.id.verification_button).setOnClickListener({
            showProgressDialog()
            // Only onValidResponse is overridden, so the button is disabled and the countdown
            // started only after a valid send response.
            PostAPI.getInstance().sendMobileOtp(MobileOtpType.VERIFY_OLD_MOBILE.code, object : ApiCallback(mActivity, APItype.sendMobileOtp) {
                override fun onValidResponse(response: Any) {
                    verificationManager.disableSendVerificationButton()
                    verificationManager.countdown(mActivity)
                }
            })
        })
        
        findViewById<Button>(R.id.send_button).setOnClickListener({
            showProgressDialog()
            // The code is read from the field at click time and is sent as typed, even when empty.
            PostAPI.getInstance().verifyMobileOtp(
                    MobileOtpType.VERIFY_OLD_MOBILE.code,
                    findViewById<EditText>(R.id.verification_text_view).text.toString(),
                    object : ApiCallback(mActivity, APItype.verifyMobileOtp) {
                        override fun onValidResponse(response: Any) {
                            startActivity(Intent(mActivity, SettingMobileForRegisteredActivity::class.java))
                            // Finishing here drops this screen from the back stack, so pressing
                            // back on the next screen does not return to the code entry.
                            finish()
                        }
                    })
        })
    }
    
    private fun setView() {
        val sendToTextView = findViewById<TextView>(R.id.send_to_text_view)
        // The resource string is filled with the stored country code first and the mobile number
        // second.
        sendToTextView.text = ResourceUtil.getString(
                R.string.system_send_verification_code,
                GlobalVars.getMemberCountryCode(),
                GlobalVars.getMemberMobile())
    }
}
