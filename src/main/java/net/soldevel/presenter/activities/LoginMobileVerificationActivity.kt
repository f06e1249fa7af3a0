/*
 * Checks a login with an SMS one-time code of type DIFFERENT_DEVICE_VERIFY, then opens
 * MainActivity on the switchWallet fragment. A code is requested as soon as the screen opens. The
 * resend button and that first automatic send share one routine, which disables the button and
 * starts a countdown. The submit button posts the typed code. onCreate must run initMember before
 * initView and the first send, because both use the lateinit verificationManager.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivity
import net.soldevel.Fragment.SwitchWalletFragment
import net.soldevel.MainActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.FragmentType
import net.soldevel.Type.MobileOtpType
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback

class LoginMobileVerificationActivity : BaseActivity() {
    /**
     * Assigned in initMember; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var verificationManager: VerificationManager

    companion object {
        private const val KEY_LAST_THREE_CODES_OF_MOBILE = "key_last_three_codes_of_mobile"
        @JvmStatic
        fun newIntent(context: Context, lastThreeCodes: String): Intent {
            return Intent(context, LoginMobileVerificationActivity::class.java)
                    .putExtra(KEY_LAST_THREE_CODES_OF_MOBILE, lastThreeCodes)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_mobile_verification)

        initMember()

        initView()

        setView()

        // Sends the first code right away, so the user does not have to tap resend.
        sendVerificationOnClickListener()
    }

    private fun initMember() {
        val verificationButton = findViewById<Button>(R.id.verification_button)
        verificationManager = VerificationManager(verificationButton)
    }

    private fun initView() {
        val backTextView = findViewById<ImageView>(R.id.backTextView)
        backTextView.setOnClickListener {
            finish()
        }


        val verificationButton = findViewById<Button>(R.id.verification_button)
        verificationButton.setOnClickListener {
            sendVerificationOnClickListener()
        }


        val sendButton = findViewById<Button>(R.id.send_button)
        sendButton.setOnClickListener {
            sendButtonOnClickListener()
        }
    }

    private fun setView() {
        val loginMobileTextView = findViewById<TextView>(R.id.login_mobile_text_view)
        // The extra is the String put by newIntent. It is read back through getSerializableExtra
        // and inserted into the formatted message.
        loginMobileTextView.setText(ResourceUtil.getString(R.string.different_device_login_enter_code, intent.getSerializableExtra(KEY_LAST_THREE_CODES_OF_MOBILE)))
    }

    private fun sendVerificationOnClickListener() {
        // The button is disabled and the countdown started before the request goes out, so the
        // button stays disabled while the request is in flight.
        verificationManager.disableSendVerificationButton()
        verificationManager.countdown(mActivity)

        showProgressDialog()

        PostAPI.getInstance().sendMobileOtp(getMobileOtpType(), object : ApiCallback(mActivity, APItype.sendMobileOtp) {
            override fun onValidResponse(response: Any) {

                // A successful send disables the button and starts the countdown again.
                verificationManager.disableSendVerificationButton()
                verificationManager.countdown(mActivity)
            }
        })
    }

    private fun sendButtonOnClickListener() {
        showProgressDialog()

        // The code is read from the field at the moment of the tap, with no length or empty check
        // before posting.
        PostAPI.getInstance().verifyMobileOtp(getMobileOtpType(), getVerificationCode(), object : ApiCallback(mActivity, APItype.verifyMobileOtp) {
            override fun onValidResponse(response: Any) {
                toNextPage()
            }
        })
    }

    private fun toNextPage() {
        startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet, SwitchWalletFragment.newBundle()))
        // finishAfterTransition removes this screen, so pressing Back from the main screen does
        // not return to the code prompt.
        finishAfterTransition()
    }

    private fun getVerificationCode(): String {
        val verificationCodeTextView = findViewById<EditText>(R.id.verification_text_view)
        return verificationCodeTextView.text.toString()
    }

    private fun getMobileOtpType(): String {
        return MobileOtpType.DIFFERENT_DEVICE_VERIFY.code
    }
}
