/*
 * Handles the SMS route for a forgotten transaction password on top of
 * BaseForgetPasswordVerifyActivity. It supplies the OTP type, the title and the visibility of the
 * reminder text that the base class asks for. Once the OTP is accepted, the code the user typed is
 * sent with the OTP type to SetTransactionPasswordActivity.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText

import net.soldevel.R
import net.soldevel.Type.MobileOtpType
import net.soldevel.Type.SetForgetLoginPasswordVerifyType

class ForgetTransactionPasswordVerifyActivity : BaseForgetPasswordVerifyActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context, mobile: String): Intent {
            // The base class builds the intent that carries the mobile extra, and setClass then
            // points it at this subclass.
            return BaseForgetPasswordVerifyActivity.newIntent(mobile)
                    .setClass(context, ForgetTransactionPasswordVerifyActivity::class.java)
        }
    }

    override fun getMobileOtpType(): MobileOtpType {
        return MobileOtpType.TRANSACTION_PASSWORD
    }

    override fun verifyMobileOtpValid() {
        val verificationCodeTextView = findViewById<EditText>(R.id.verification_text_view)

        // The raw text of the field is passed on as typed.
        startActivity(SetTransactionPasswordActivity.newIntent(mActivity, verificationCodeTextView.text.toString(), SetForgetLoginPasswordVerifyType.OTP))

        finish()
    }

    override fun getRemindTextViewVisibility(): Int {
        return View.VISIBLE
    }

    override fun getTitleRes(): Int {
        return R.string.forget_transaction_password
    }

}
