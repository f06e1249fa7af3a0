/*
 * Base screen for checking a mobile number by one-time code: it shows the number passed in the
 * intent, asks PostAPI to send a code, then sends the typed code to be verified. onCreate runs in
 * a fixed order: layout first, then the VerificationManager, then click listeners, then setView,
 * which fills text and visibility from the open hooks. Subclasses choose the OTP type, title,
 * reminder visibility and what happens after a valid verification by overriding those hooks. Each
 * onResume registers a countdown callback with CustomerServiceManager, which shows or hides a
 * minute:second label and reports when the conversation ends.
 */
package net.soldevel.presenter.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivity
import net.soldevel.Helper.CustomerServiceManager
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.MobileOtpType
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.manager.CountdownTimeManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CustomerService
import net.soldevel.presenter.entities.MilliSecondFormatter

open class BaseForgetPasswordVerifyActivity : BaseActivity() {
    protected companion object {
        const val KEY_MOBILE = "KEY_MOBILE"
        /**
         * The intent has no target component, so the caller must set the activity class before
         * starting it; the number travels under KEY_MOBILE.
         */
        @JvmStatic
        fun newIntent(mobile: String): Intent {
            return Intent().putExtra(KEY_MOBILE, mobile)
        }
    }

    /**
     * Bound to the verification button in initMember, before any listener can reach it.
     */
    lateinit var verificationManager: VerificationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password_verify)
        // Must follow setContentView, because findViewById needs the inflated layout; setView runs
        // last so overrides can rely on both the manager and the listeners.
        initMember()
        initView()
        setView()
    }

    private fun initMember() {
        verificationManager = VerificationManager(findViewById(R.id.verification_button))
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        findViewById<Button>(R.id.verification_button).setOnClickListener { sendVerificationOnClickListener() }
        findViewById<Button>(R.id.send_button).setOnClickListener { sendButtonOnClickListener() }
        findViewById<ImageView>(R.id.customer_service_image_view).setOnClickListener {
            CustomerServiceManager.getInstance().startActivity(mActivity, PostAPI.AnonymousMode.ENABLE)
        }
    }

    open fun setView() {
        findViewById<TextView>(R.id.titleTextView).setText(getTitleRes())

        findViewById<TextView>(R.id.mobile_text_view).apply {
            // The extra stored by newIntent becomes the format argument of the "sent to" string.
            text = ResourceUtil.getString(R.string.verification_code_send_to_mobile_phone, intent.getSerializableExtra(
                KEY_MOBILE))
        }

        findViewById<TextView>(R.id.remind_text_view).apply {
            visibility = getRemindTextViewVisibility()
        }
    }

    // ----- button on click listener -----
    private fun sendVerificationOnClickListener() {
        showProgressDialog()
        PostAPI.getInstance()
                .sendMobileOtp(getMobileOtpType().code, object : ApiCallback(
                mActivity, APItype.sendMobileOtp) {
                    override fun onValidResponse(response: Any) {
                        // The button is disabled and the countdown started only after the server
                        // accepts the request, so a failed send leaves the button usable.
                        verificationManager.disableSendVerificationButton()
                        verificationManager.countdown(mActivity)
                    }
                })
    }

    /**
     * Both the send and verify requests use this code, so a subclass overrides it once to cover
     * both steps.
     */
    open fun getMobileOtpType() = MobileOtpType.NONE

    private fun sendButtonOnClickListener() {
        showProgressDialog()
        PostAPI.getInstance()
                .verifyMobileOtp(
                        getMobileOtpType().code,
                        findViewById<EditText>(R.id.verification_text_view).text.toString(), object : ApiCallback(
                    mActivity, APItype.verifyMobileOtp) {
                    override fun onValidResponse(response: Any) {
                        verifyMobileOtpValid()
                    }
                })
    }

    /**
     * Called only after verifyMobileOtp returns a valid response; by default nothing happens.
     */
    open fun verifyMobileOtpValid() {}
    // ----- end button on click listener -----

    // ----- onResume function -----
    override fun onResume() {
        super.onResume()
        // Registered again on every resume, so the callback always refers to the activity
        // currently in front.
        setCountDown()
    }

    private fun setCountDown() {
        CustomerServiceManager.getInstance().setCountdownTimeCallback(object : CountdownTimeManager.CountdownTimeCallback(
                mActivity) {
            override fun onUpdateToUi(result: MilliSecondFormatter?) {
                findViewById<TextView>(R.id.customer_service_countdown_time_text_view).apply {
                    visibility = View.VISIBLE
                    // Shows minutes and seconds with zero padding, for example 01:05.
                    text = "${result?.minuteZeroPadding}:${result?.secondZeroPadding}"
                }
            }

            override fun onStopToUi() {
                findViewById<TextView>(R.id.customer_service_countdown_time_text_view).apply {
                    // GONE also frees the label's space in the layout, unlike INVISIBLE.
                    visibility = View.GONE
                }
            }

            override fun onCompletionToUi(mCustomerService: CustomerService?) {
                DialogUtil.showInfo(mActivity, R.string.you_left_conversation)
            }
        })
    }
    // ----- end onResume function -----

    open fun getRemindTextViewVisibility(): Int {
        return View.GONE
    }
    /**
     * Defaults to an empty string resource; subclasses supply their own title.
     */
    open fun getTitleRes() = R.string.empty
}
