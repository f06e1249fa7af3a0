/*
 * Drives a two-question security-question form on a host activity, looking up its views lazily by
 * id so they resolve on first use. The catalogue request wires each question row to a picker
 * dialog and records the picks in mSelectQuestion1 and mSelectQuestion2. The per-user request
 * instead fills the two question labels and stores the returned mobile and account. Answer checks
 * report through the error text views, and verification sends the two answer strings with a
 * callback the caller supplies. The activity's layout must already be set when any view-touching
 * method first runs.
 */
package net.soldevel.Utils.manager

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.soldevel.Dialog.CustomProgressDialog
import net.soldevel.Dialog.SelectDialog
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.SafeQuestion
import net.soldevel.presenter.entities.SafeQuestionList
import net.soldevel.presenter.entities.UserSafeQuestion
import net.soldevel.presenter.entities.UserSafeQuestionList

/**
 * The activity passed in supplies every view lookup and every dialog context used here.
 */
class SafeQuestionManager(activity: AppCompatActivity) {

    /**
     * Optional hook fired from the user-question request's invalid-response dialog click; when it
     * is null, that click does nothing here.
     */
    var mApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener: (() -> Unit)? = null

    var mSelectQuestion1: SafeQuestion? = null //選擇的安全問題
    var mSelectQuestion2: SafeQuestion? = null

    private val mQuestion1Layout by bindView<View>(R.id.question_1_layout)
    private val mQuestion2Layout by bindView<View>(R.id.question_2_layout)

    private val mQuestion1TextView by bindView<TextView>(R.id.question_1_text_view)
    private val mQuestionError1TextView by bindView<TextView>(R.id.question_error_1_edit_text)
    private val mAnswerError1TextView by bindView<TextView>(R.id.answer_error_1_edit_text)
    private val mQuestion2TextView by bindView<TextView>(R.id.question_2_text_view)
    private val mQuestionError2TextView by bindView<TextView>(R.id.question_error_2_edit_text)
    private val mAnswerError2TextView by bindView<TextView>(R.id.answer_error_2_edit_text)

    private val mQuestionIcon1ImageView by bindView<ImageView>(R.id.question_1_icon_image_view)
    private val mQuestionIcon2ImageView by bindView<ImageView>(R.id.question_2_icon_image_view)

    val mAnswer1EditView by bindView<EditText>(R.id.answer_1_edit_text)
    val mAnswer2EditView by bindView<EditText>(R.id.answer_2_edit_text)

    private val mActivity: AppCompatActivity = activity

    /**
     * Starts empty and is overwritten by the mobile value from a successful user-question
     * response.
     */
    var mMobile: String? = ""

    /**
     * Each lookup is deferred to the first read of the property and then cached, so the lazy value
     * keeps whatever findViewById returned at that first read.
     */
    private fun <T : View> bindView(res: Int): Lazy<T> {
        return lazy { (mActivity.findViewById<T>(res)) }
    }

    /**
     * Attaches a UiUtil focus-change listener to each answer field, paired with that field's own
     * error text view.
     */
    fun initView() {
        //--- 安全問題答案 --- //
        mAnswer1EditView.apply {
            onFocusChangeListener = UiUtil.createEnCnTwNumberFocusChangeListener(
                this,
                mAnswerError1TextView
            )
        }

        mAnswer2EditView.apply {
            onFocusChangeListener = UiUtil.createEnCnTwNumberFocusChangeListener(
                this,
                mAnswerError2TextView
            )
        }
    }

    /**
     * Clears both answers only; question labels and stored picks keep their values.
     */
    fun setView() {
        //--- 安全問題答案 --- //
        mAnswer1EditView.setText("")
        mAnswer2EditView.setText("")
    }

    fun apiSecurityQuestion() {
        CustomProgressDialog.show(mActivity)
        // The rows get their click listeners only inside this response handler, so until a valid
        // response arrives, tapping a row opens no picker from this class.
        PostAPI.getInstance().securityQuestion(object : ApiCallback(mActivity, APItype.securityQuestion, PostAPI.HttpMethod.GET) {
            override fun onValidResponse(response: Any) {
                /* --- 安全問題 --- */
                val mQuestions = (response as SafeQuestionList).mQuestions
                // Both rows share the same question list, and each lambda writes only its own
                // selection field.
                mQuestion1Layout.setOnClickListener(
                    createOnClickListener(mActivity, mQuestions, mQuestion1TextView) { item -> mSelectQuestion1 = item }
                )
                mQuestion2Layout.setOnClickListener(
                    createOnClickListener(mActivity, mQuestions, mQuestion2TextView) { item -> mSelectQuestion2 = item }
                )
                SelectDialog.setSelectedItem(mQuestions, 0)
            }

        }
        )
    }

    fun apiUserSecurityQuestion() {
        //--- 載入與登入帳號綁定之安全問題
        CustomProgressDialog.show(mActivity)
        // Requests the questions bound to the logged-in account, using the auth type and account
        // held in GlobalVars.
        PostAPI.getInstance().userSecurityQuestions(GlobalVars.getLoginAuthType(), GlobalVars.getLoginAccount(), object : ApiCallback(mActivity, APItype.userSecurityQuestions) {
            override fun onValidResponse(response: Any) {
                val userSafeQuestionList = response as UserSafeQuestionList
                mMobile = userSafeQuestionList.mMobile
                // Overwrites the global account with the value the server returns.
                GlobalVars.account = userSafeQuestionList.mAccount
                val userSafeQuestions = userSafeQuestionList.mUserSafeQuestion
                // Labels change only when at least two questions come back. With three, the first
                // two are shown and the third is ignored; with one or none, the labels keep their
                // previous text.
                if (userSafeQuestions.size >= 2) {
                    mQuestion1TextView.text = (userSafeQuestions[0] as UserSafeQuestion).mQuestion
                    mQuestion2TextView.text = (userSafeQuestions[1] as UserSafeQuestion).mQuestion
                }
            }

            // Forwards the click to the hook set through
            // setApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener, which must be
            // registered before this request is made to take effect.
            override fun showInvalidResponseDialogOnClickListener(errorCode: String?) {
                mApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener?.invoke()
            }
        })
    }

    fun setApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener(onClickListener: () -> Unit) {
        mApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener = onClickListener
    }

    /**
     * Sends the current text of both answer fields; the outcome goes to the caller's callback, not
     * to any state in this class.
     */
    fun apiSecurityQuestionsVerification(apiCallback: ApiCallback) {
        //--- 安全問題驗證 API ---
        CustomProgressDialog.show(mActivity)
        PostAPI.getInstance().securityQuestionsVerification(mAnswer1EditView.text.toString(), mAnswer2EditView.text.toString(), apiCallback)
    }

    /**
     * Each click opens a fresh SelectDialog over the given list.
     */
    private fun createOnClickListener(context: Context, safeQuestions: List<SafeQuestion>, questionText: TextView, setSelectResult: (item: SafeQuestion) -> Unit) =
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                SelectDialog.show(
                    SelectDialog.Builder<SafeQuestion>(context)
                        .setTitleRes(R.string.safe_question)
                        .setItems(safeQuestions)
                        .setOnClickListener(object : SelectDialog.OnClickListener<SafeQuestion> {
                            override fun onClick(selectedItem: SafeQuestion) {
                                // The label is updated before the equality check so that UiUtil
                                // compares the newly picked question against the other label.
                                questionText.text = selectedItem.selectDialogItemTitle
                                UiUtil.setEqualQuestionErrorMessage(
                                    mQuestion1TextView,
                                    mQuestion2TextView,
                                    mQuestionError1TextView,
                                    mQuestionError2TextView
                                )
                                // The pick is stored last, after the label and error views are
                                // updated.
                                setSelectResult(selectedItem)
                            }
                        })
                )
            }
        }

    /**
     * Returns true when either answer's check returns true. If check 1 is true, check 2 runs, and
     * if that is false, check 1 runs again. If check 1 is false, it runs again and then check 2
     * runs, so a check can run twice.
     */
    fun checkQuestionEmpty(): Boolean {
        return UiUtil.setEnCnTwNumberErrorMessage(mAnswer1EditView, mAnswerError1TextView) && UiUtil.setEnCnTwNumberErrorMessage(
            mAnswer2EditView,
            mAnswerError2TextView
        ) ||
                UiUtil.setEnCnTwNumberErrorMessage(mAnswer1EditView, mAnswerError1TextView) ||
                UiUtil.setEnCnTwNumberErrorMessage(mAnswer2EditView, mAnswerError2TextView)
    }

    /**
     * Stops at the first check that returns true, so the second field's error view is left as it
     * was when the first check already returns true.
     */
    fun hasError(): Boolean {
        if (UiUtil.setEnCnTwNumberErrorMessage(mAnswer1EditView, mAnswerError1TextView)) {
            return true
        }
        if (UiUtil.setEnCnTwNumberErrorMessage(mAnswer2EditView, mAnswerError2TextView)) {
            return true
        }
        return false
    }

    fun setAnswer1EditViewUnfocusBackground() {
        mAnswer1EditView.let {
            UiUtil.setUnderLineBackground(it, false)
        }
    }

    fun setAllQuestionViewDisable() {
        disableQuestionView(mQuestion1Layout, mQuestionIcon1ImageView, mQuestion1TextView)
        disableQuestionView(mQuestion2Layout, mQuestionIcon2ImageView, mQuestion2TextView)
    }

    /**
     * A disabled row no longer fires its picker listener; the answer fields are left untouched.
     */
    private fun disableQuestionView(background: View, icon: View, text: TextView) {
        background.apply {
            setBackgroundResource(R.drawable.edit_text_disable_background)
            isEnabled = false
        }
        icon.apply {
            visibility = View.GONE
        }
        text.apply {
            setTextColor(ResourceUtil.getColor(R.color.gray_a2))
        }
    }

}
