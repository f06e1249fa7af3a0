/*
 * Lets a user set a new login password by answering security questions. On creation it prepares
 * the question views through SafeQuestionManager and asks it to load the user's questions. The
 * send button checks the answers and both password fields, then chains two requests: question
 * verification, whose returned code is passed with the new password into setForgetLoginPassword,
 * and on success a confirmation dialog. Focus listeners swap the field underline drawables and run
 * per-field checks when focus leaves a field.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.SetForgetLoginPasswordVerifyType
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.manager.SafeQuestionManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.SecurityQuestionsVerification

class ResetLoginPasswordForSafeActivity : BaseActivityKotlin() {
    /**
     * Created on first access, which is initView inside onCreate after setContentView; the same
     * instance serves layout setup, the question request and the answer check in checkInputData.
     */
    internal val safeQuestionManager by lazy { SafeQuestionManager(mActivity as AppCompatActivity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_for_safe)

        // Views and listeners are wired before the question request is started.
        initView()
        safeQuestionManager.apiUserSecurityQuestion()
    }

    override fun isCheckRecycled() = false

    private fun initView() {
        safeQuestionManager.let {
            it.initView()
            it.setAnswer1EditViewUnfocusBackground()
            it.setAllQuestionViewDisable()
        }
        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.send_button).setOnClickListener {
            // Nothing is sent unless every check passes; checkInputData also moves focus to the
            // first failing password field.
            if (!checkInputData())
                return@setOnClickListener

            showProgressDialog()
            // The new password is submitted only from inside this callback, so it waits for a
            // valid verification response and uses its mCode in the reset request.
            safeQuestionManager.apiSecurityQuestionsVerification(object : ApiCallback(mActivity as Activity, APItype.securityQuestionsVerification) {
                // Returns false here, unlike the inner callback, because a second request still
                // follows on success.
                override fun isDismissProgressDialog() = false
                override fun onValidResponse(response: Any?) {
                    (response as SecurityQuestionsVerification).let { verification ->
                        PostAPI.getInstance().setForgetLoginPassword(
                                findViewById<EditText>(R.id.password_edit_text).text.toString(),
                                verification.mCode,
                                SetForgetLoginPasswordVerifyType.QUESTIONS.code,
                                object : ApiCallback(mActivity as Activity, APItype.setForgetLoginPassword) {
                                    override fun onValidResponse(response: Any) {
                                        // Reached only after both requests give valid responses.
                                        DialogUtil.showSetPasswordSuccessDialog(mActivity as Activity)
                                    }
                                })
                    }
                }
            })
        }

        //輸入密碼
        findViewById<EditText>(R.id.password_edit_text).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Leaving the field restores the normal underline and shows or clears the password
                // error message; focusing it uses the active underline.
                findViewById<LinearLayout>(R.id.password_under_line).background = ContextCompat.getDrawable(mActivity as Context, R.drawable.edittext_bottom_line)
                UiUtil.setPasswordErrorMessage(findViewById(R.id.password_edit_text), findViewById(R.id.password_error_msg))
            } else {
                findViewById<LinearLayout>(R.id.password_under_line).background = ContextCompat.getDrawable(mActivity as Context, R.drawable.edittext_bottom_line_active)
            }
        }

        //確認輸入的密碼
        findViewById<EditText>(R.id.confirm_password_edit_text).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // On blur the confirmation is compared with the password right away, not only when
                // sending.
                findViewById<LinearLayout>(R.id.password_confirm_under_line).background = ContextCompat.getDrawable(mActivity as Context, R.drawable.edittext_bottom_line)
                // 檢查確認密碼是否一致
                checkConfirmPassword()
            } else {
                findViewById<LinearLayout>(R.id.password_confirm_under_line).background = ContextCompat.getDrawable(mActivity as Context, R.drawable.edittext_bottom_line_active)
            }
        }
        // 設定不可輸入空白
        findViewById<EditText>(R.id.password_edit_text).filters =  EditUtil.filterBlank()
         // 設定不可輸入空白
        findViewById<EditText>(R.id.confirm_password_edit_text).filters =  EditUtil.filterBlank()
    }

    /**
     * Compares the two fields as plain strings and writes or clears the mismatch message; for
     * example "abc12" against "abc13" sets the error and returns false, while two empty fields
     * count as equal and return true.
     */
    private fun checkConfirmPassword(): Boolean {
        val confirmPassword = findViewById<EditText>(R.id.confirm_password_edit_text).text.toString()
        val pass = findViewById<EditText>(R.id.password_edit_text).text.toString()
        if (confirmPassword != pass) {
            findViewById<TextView>(R.id.password_confirm_error_msg).text = getString(R.string.error_password_not_equal)
            return false
        }

        findViewById<TextView>(R.id.password_confirm_error_msg).text = ""
        return true
    }

    /**
     * Runs the checks in order (answers, new password, confirmation) and stops at the first
     * failure, so only one field gets focus; a true result from setPasswordErrorMessage counts as
     * an error.
     */
    internal fun checkInputData(): Boolean {
        // 問答驗證
        if (safeQuestionManager.hasError()) return false

        // 設定新密碼
        if (UiUtil.setPasswordErrorMessage(findViewById(R.id.password_edit_text), findViewById(R.id.password_error_msg))) {
            findViewById<EditText>(R.id.password_edit_text).requestFocus()
            return false
        }

        // 確認新密碼
        if (!checkConfirmPassword()) {
            findViewById<EditText>(R.id.confirm_password_edit_text).requestFocus()
            return false
        }

        return true
    }
}
