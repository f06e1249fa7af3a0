/*
 * Finishes the security-question route for a forgotten transaction password by overriding hooks of
 * SafeQuestionVerificationActivity. A valid answer returns a code, which is sent with the
 * QUESTIONS type to SetTransactionPasswordActivity. The help link switches to the SMS route in
 * ForgetTransactionPasswordVerifyActivity instead. Every exit this class defines finishes the
 * screen, including the success path and both dialogs, so it does not stay behind on the back
 * stack.
 */
package net.soldevel.presenter.activities

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.SetForgetLoginPasswordVerifyType
import net.soldevel.Utils.DialogUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.SecurityQuestionsVerification

class ForgetTransactionPasswordForSafeQuestionActivity : SafeQuestionVerificationActivity() {

    override fun securityQuestionsVerificationApiCallback(): ApiCallback {
        return object : ApiCallback(mActivity, APItype.securityQuestionsVerification) {
            override fun onValidResponse(response: Any?) {
                // The cast expects the securityQuestionsVerification callback to deliver a
                // SecurityQuestionsVerification; its mCode is the value forwarded to the next
                // screen.
                val entity = response as SecurityQuestionsVerification

                startActivity(SetTransactionPasswordActivity.newIntent(mActivity, entity.mCode, SetForgetLoginPasswordVerifyType.QUESTIONS))

                finish()
            }
        }
    }

    override fun initMember() {
        // Closing the invalid-response dialog ends the screen rather than letting the user retry
        // here.
        mSafeQuestionManager.setApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener {
            finish()
        }
    }

    override fun setView() {
        super.setView()

        findViewById<TextView>(R.id.titleTextView).setText(R.string.forget_transaction_password)
        findViewById<Button>(R.id.send_button).setText(R.string.next)

        val forgetHelpTextView = findViewById<TextView>(R.id.forget_password_help_text_view)
        forgetHelpTextView.visibility = View.VISIBLE
    }

    override fun unbindMobileDialog() {
        DialogUtil.showInfo(mActivity, R.string.complete_the_mobile_phone_verification_first, DialogInterface.OnClickListener { _, _ ->
            finish()
        })
    }

    override fun forgetPasswordHelp() {
        // mMobile must already be filled by the manager; the !! throws if it is still null.
        startActivity(ForgetTransactionPasswordVerifyActivity.newIntent(mActivity, mSafeQuestionManager.mMobile!!))

        finish()
    }
}
