/*
 * Registration step that submits the chosen security questions. For a user not yet logged in, it
 * chains login and then a system info request before opening MainActivity on the switch-wallet
 * fragment. A click passes the base class's error check, then setSafeQuestion calls login, which
 * calls systemInfo; each step starts only from the previous step's valid response. The account and
 * login password come from RegistrationData carried in the launching Intent.
 */
package net.soldevel.presenter.activities

import android.content.Intent

import java.io.Serializable

import net.soldevel.Fragment.SwitchWalletFragment
import net.soldevel.Helper.CustomerServiceManager
import net.soldevel.Helper.PushManager
import net.soldevel.LoginActivity
import net.soldevel.MainActivity
import net.soldevel.Type.APItype
import net.soldevel.Type.FragmentType
import net.soldevel.Utils.ErrorCodeUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.UserUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.SystemInfo

class RegisterSafeQuestionActivity : SafeQuestionActivity() {

    /**
     * Null when the Intent has no registration extra; login then sends null account and password.
     */
    private var mRegistrationData: RegistrationData? = null

    /**
     * Serializable so it can travel as an Intent extra; every field starts as an empty string.
     */
    class RegistrationData : Serializable {
        var mNickName = ""
        var mAccount = ""
        var mLoginPassword = ""
        var mTransactionPassword = ""
    }

    override fun initMember() {
        // Not being logged in at this point marks the user as newly registered.
        mRegistrationData = intent?.getSerializableExtra(KEY_REGISTRATION_DATA) as RegistrationData?
        GlobalVars.setIsNewRegistered(!GlobalVars.isIsLogin())
    }

    override fun initView() {
        super.initView()

        // Unanswered or invalid questions stop the click here, so nothing is sent.
        mNextView.setOnClickListener {
            if (mSafeQuestionManager.hasError()) {
                return@setOnClickListener
            }

            setSafeQuestion()
        }
    }

    private fun login() {
        PostAPI.getInstance()
            .memberLogin(mRegistrationData?.mAccount, mRegistrationData?.mLoginPassword, PushManager.getRegistrationId(mActivity), "0", object : ApiCallback(mActivity, APItype.memberLogin) {
                override fun onValidResponse(response: Any) {
                    // The login result is stored under the account used; the customer service
                    // socket is closed before system info is fetched.
                    UserUtil.loginValidResponse(response, mRegistrationData?.mAccount)
                    CustomerServiceManager.getInstance().closeWebSocket()
                    systemInfo()
                }

                // Returning false keeps the progress dialog from setSafeQuestion open across the
                // login step and into the system info request.
                override fun isDismissProgressDialog(): Boolean {
                    return false
                }

                override fun showInvalidResponseDialogOnClickListener(errorCode: String?) {
                    // Only error E10719 restarts at LoginActivity, clearing the task so back
                    // cannot return here; other errors get no extra handling in this callback.
                    if (ErrorCodeUtil.ErrorCodeInfo.E10719.equals(errorCode)) {
                        startActivity(Intent(mActivity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            })
    }

    private fun systemInfo() {
        PostAPI.getInstance()
            .systemInfo(object : ApiCallback(mActivity, APItype.systemInfo, PostAPI.HttpMethod.GET) {
                override fun onValidResponse(response: Any) {
                    GlobalVars.setSystemInfo(response as SystemInfo)
                    // MainActivity opens only after the SystemInfo is stored in GlobalVars.
                    startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet, SwitchWalletFragment.newBundle()))
                    finishAfterTransition()
                }
            })
    }

    private fun setSafeQuestion() {
        // The dialog opens here; the callbacks along the chain decide when it closes.
        showProgressDialog()
        PostAPI.getInstance()
            .setSecurityQuestions(mSafeQuestionManager.mSelectQuestion1?.mId, mSafeQuestionManager.mAnswer1EditView.text.toString(), mSafeQuestionManager.mSelectQuestion2?.mId, mSafeQuestionManager.mAnswer2EditView.text.toString(), object : ApiCallback(mActivity, APItype.setSecurityQuestions) {
                override fun onValidResponse(response: Any) {
                    GlobalVars.setIsSetSecurityQA(true)
                    // An already logged-in user only needed the questions saved, so the screen
                    // just closes without logging in again.
                    if (!GlobalVars.isIsLogin()) {
                        login()
                    } else {
                        finishAfterTransition()
                    }
                }
            })
    }

    companion object {

        private const val KEY_REGISTRATION_DATA = "key_registration_data"

        @JvmStatic
        fun newIntent(registrationData: RegistrationData): Intent {
            // The Intent has no target component, so the caller must set one before starting it.
            return Intent().apply {
                putExtra(KEY_REGISTRATION_DATA, registrationData as Serializable)
            }
        }

    }

}
