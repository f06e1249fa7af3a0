/*
 * Customizes the base forget-password verification screen for login passwords: it sets the title,
 * the login-password OTP type and a visible customer-service block. Once the base reports a valid
 * code, it passes that code on to SetLoginPasswordActivity. newIntent builds the base intent from
 * the mobile number and retargets it at this class.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.soldevel.R
import net.soldevel.SetLoginPasswordActivity
import net.soldevel.Type.MobileOtpType
import net.soldevel.Type.SetForgetLoginPasswordVerifyType
import net.soldevel.Utils.ResourceUtil

class ForgetLoginPasswordVerifyActivity : BaseForgetPasswordVerifyActivity() {

    override fun getTitleRes(): Int
        = R.string.forget_password_title_bar

    override fun setView() {
        super.setView()
        // The mobile number is read from the KEY_MOBILE extra and formatted into the "code sent
        // to" message.
        findViewById<TextView>(R.id.mobile_text_view).text =
            ResourceUtil.getString(R.string.verification_code_send_to_mobile_phone, intent.getSerializableExtra("KEY_MOBILE"))
        findViewById<LinearLayout>(R.id.customer_service_layout).visibility = View.VISIBLE
    }

    override fun getMobileOtpType(): MobileOtpType {
        return MobileOtpType.LOGIN_PASSWORD
    }

    override fun verifyMobileOtpValid() {
        // Passes the typed code with the OTP verify type; finish() removes this screen, so Back
        // does not return to it.
        startActivity(SetLoginPasswordActivity.newIntent(mActivity!!, findViewById<EditText>(R.id.verification_text_view).text.toString(), SetForgetLoginPasswordVerifyType.OTP))
        finish()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, mobile: String): Intent {
            // setClass points the intent built by the base at this activity.
            return BaseForgetPasswordVerifyActivity.newIntent(mobile).setClass(context, ForgetLoginPasswordVerifyActivity::class.java)
        }
    }
}
