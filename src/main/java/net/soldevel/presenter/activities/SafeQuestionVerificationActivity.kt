/*
 * Drives a security-question verification screen, handing view setup, answer checks and the
 * question and verification API calls to SafeQuestionManager while leaving open hooks for
 * subclasses. onCreate runs initMember, initView and setView in that order, then asks the manager
 * to load the user's security question. initMember runs before initView, the first place this
 * class reads the lazy manager. The send button checks the answers and posts verification with the
 * callback from securityQuestionsVerificationApiCallback, whose base version ignores a valid
 * response. Each onResume registers a customer service countdown callback that shows, updates and
 * hides the countdown label.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.soldevel.BaseActivityKotlin
import net.soldevel.Helper.CustomerServiceManager
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.manager.CountdownTimeManager
import net.soldevel.Utils.manager.SafeQuestionManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CustomerService
import net.soldevel.presenter.entities.MilliSecondFormatter

open class SafeQuestionVerificationActivity : BaseActivityKotlin() {
    val mCustomerServiceLayout: LinearLayout by bindView(net.soldevel.gplayer_a.R.id.customer_service_layout)
    /**
     * Built on first access with the hosting activity cast to AppCompatActivity; open so a
     * subclass can supply its own manager.
     */
    protected open val mSafeQuestionManager: SafeQuestionManager by lazy {
        SafeQuestionManager(mActivity as AppCompatActivity)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_passwd)
        initMember()
        initView()
        setView()
        // Loading starts only after initView and setView, so the manager's views are already
        // initialized and disabled when it runs.
        mSafeQuestionManager.apiUserSecurityQuestion()
    }
    protected open fun initMember() {
    }
    private fun initView() {
        mSafeQuestionManager.initView()
        mSafeQuestionManager.setAnswer1EditViewUnfocusBackground()
        mSafeQuestionManager.setAllQuestionViewDisable()
        findViewById<Button>(R.id.send_button).setOnClickListener {
            // A true result from checkQuestionEmpty ends the click before any API call.
            if (mSafeQuestionManager.checkQuestionEmpty()) return@setOnClickListener
            mSafeQuestionManager.apiSecurityQuestionsVerification(securityQuestionsVerificationApiCallback())
        }
        findViewById<TextView>(R.id.forget_password_help_text_view).setOnClickListener{
            // With no mobile number (null or empty, per TextUtils.isEmpty) the link goes to
            // unbindMobileDialog, otherwise to forgetPasswordHelp; both are empty here, so the
            // link does nothing unless a subclass overrides them.
            if(TextUtils.isEmpty(mSafeQuestionManager.mMobile)){
                unbindMobileDialog()
            }else{
                forgetPasswordHelp()
            }
        }
        findViewById<ImageView>(R.id.customer_service_image_view).setOnClickListener {
            GlobalVars.sIsLife = true
            // Opens customer service in anonymous mode.
            CustomerServiceManager.getInstance().startActivity(mActivity, PostAPI.AnonymousMode.ENABLE)
        }
        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }
    }
    protected open fun unbindMobileDialog(){
    }
    protected open fun setView() {
    }
    protected open fun forgetPasswordHelp() {
    }

    /**
     * The base callback does nothing on success; a subclass overrides this to act on a passed
     * verification.
     */
    protected open fun securityQuestionsVerificationApiCallback(): ApiCallback {
        return object : ApiCallback(mActivity, APItype.securityQuestionsVerification) {
            override fun onValidResponse(response: Any?) {}
        }
    }
    override fun onResume() {
        super.onResume()
        // Registered on every resume, so the shared CustomerServiceManager drives this screen's
        // label again after returning to it.
        setCountDown()
    }

    open fun setCountDown() {
        CustomerServiceManager.getInstance().setCountdownTimeCallback(object : CountdownTimeManager.CountdownTimeCallback(mActivity) {
            override fun onUpdateToUi(milliSecondFormatter: MilliSecondFormatter?) {
                findViewById<TextView>(R.id.safe_question_customer_service_countdown_time_text_view).visibility = View.VISIBLE
                // Joins the formatter's minute and second fields with a colon, as minutes:seconds.
                findViewById<TextView>(R.id.safe_question_customer_service_countdown_time_text_view).text = milliSecondFormatter?.minuteZeroPadding.toString() + ":" + milliSecondFormatter?.secondZeroPadding.toString()
            }

            override fun onStopToUi() {
                findViewById<TextView>(R.id.safe_question_customer_service_countdown_time_text_view).visibility = View.GONE
            }

            override fun onCompletionToUi(mCustomerService: CustomerService?) {
                // When the conversation completes, only the left-conversation info dialog is
                // shown.
                DialogUtil.showInfo(mActivity, R.string.you_left_conversation)
            }
        })
    }

}
