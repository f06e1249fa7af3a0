/*
 * Collects one feedback submission: a category picked from a server-supplied list and free-text
 * content, shown alongside the member's account and nickname taken from GlobalVars. onCreate wires
 * the listeners, fills the fields, then requests the categories, which arrive asynchronously in
 * setCategories. Sending validates both inputs, disables the send button and posts the category
 * id, option id and content. The button comes back on an invalid response or when the success
 * dialog is dismissed. selectTypeDialogItem is the one piece of shared state, set by the type
 * dialog and read by getCategory and getCategoryOption.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivityKotlin
import net.soldevel.Dialog.SelectDialog
import net.soldevel.MainActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.FragmentType
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.Logger
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.Category
import net.soldevel.presenter.entities.FeedbackQuestionCategories
import java.util.ArrayList

class FeedbackActivity : BaseActivityKotlin() {
    /**
     * The entry last picked in the type dialog; it is null before any pick and after clearInfo,
     * and then getCategory and getCategoryOption both return "".
     */
    var selectTypeDialogItem: Category? = null
    /**
     * Empty until the category request answers, so tapping the type field before then opens the
     * dialog with no items.
     */
    var typeOptions: List<Category> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
        setView()
        getQuestionCategories()
    }

    /**
     * On first start onResume follows onCreate, so setView runs twice; on later resumes it
     * refreshes account and nickname from GlobalVars and blanks both error texts.
     */
    override fun onResume() {
        super.onResume()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        findViewById<EditText>(R.id.content_edit_text).setOnTouchListener(createContentEditTextOnTouchListener())
        findViewById<EditText>(R.id.type_edit_text).setOnClickListener {
            SelectDialog.show(
                SelectDialog.Builder<Category>(mActivity!!)
                    .setTitleRes(R.string.feedback_type)
                    .setItems(typeOptions)
                    .setShowCancel(true)
                    .setOnClickListener { selectedItem: Category ->
                        clearInfo()
                        // Must come after clearInfo, which nulls this field and blanks the text;
                        // in the reverse order the pick would be wiped at once.
                        selectTypeDialogItem = selectedItem
                        findViewById<EditText>(R.id.type_edit_text).setText(selectedItem.mFullOptionName)
                    }
            )
        }
        findViewById<Button>(R.id.feedback_send_button).setOnClickListener {
            if (isValidInputValue()) {
                val button = findViewById<Button>(R.id.feedback_send_button)
                // Disabled before the request to stop repeat sends; it is enabled again in
                // onInvalidResponse or in the success dialog's callback.
                button.isEnabled = false
                sendFeedBack()
            }
        }
    }

    private fun getQuestionCategories() {
        showProgressDialog()
        PostAPI.getInstance().feedBackQuestionCategories(object : ApiCallback(
            (mActivity)!!, APItype.questionCategories, PostAPI.HttpMethod.GET
        ) {
            override fun onValidResponse(response: Any?) {
                setCategories((response as FeedbackQuestionCategories).questionCategories)
            }
        })
    }

    private fun sendFeedBack() {
        showProgressDialog()
        PostAPI.getInstance().addFeedBackQuestions(
            getCategory(),
            getCategoryOption(),
            getContent(),
            object : ApiCallback((mActivity)!!, APItype.addFeedback) {
                override fun onValidResponse(response: Any) {
                    showSendFeedbackSuccessDialog()
                }

                // The base handling runs first, then the button is enabled so the user can send
                // again.
                override fun onInvalidResponse() {
                    super.onInvalidResponse()
                    val button = findViewById<Button>(R.id.feedback_send_button)
                    button.isEnabled = true
                }
            })
    }

    private fun setCategories(categories: List<Category>) {
        // The placeholder built from the please_choose string goes in front, e.g. categories [A,
        // B] become [placeholder, A, B].
        typeOptions = listOf(Category("", "", ResourceUtil.getString(R.string.please_choose), "", "", "")) + categories
        SelectDialog.setSelectedItem(typeOptions, 0)
        // Only the text shows the prompt; selectTypeDialogItem is not set here, so validation
        // fails until a real entry is picked.
        findViewById<EditText>(R.id.type_edit_text).setText(typeOptions.first().mFullOptionName)
    }

    private fun showSendFeedbackSuccessDialog() {
        DialogUtil.showInfo(
            (mActivity)!!,
            R.string.thank_feedback
        ) { _, _ ->
            val button = findViewById<Button>(R.id.feedback_send_button)
            // Re-enabled before either exit path runs.
            button.isEnabled = true
            // When the caller set this extra, the activity just closes back to it; otherwise
            // MainActivity is opened on switchWallet and this one finishes.
            if (intent.getBooleanExtra("isStartBySatisfactionSurveyActivity", false)) {
                finish()
            } else {
                startActivity(MainActivity.newInstance(mActivity!!, FragmentType.switchWallet))
                finishAfterTransition()
            }
        }
    }

    /**
     * Public because the type dialog calls it before storing a new pick.
     */
    fun clearInfo() {
        selectTypeDialogItem = null
        findViewById<EditText>(R.id.type_edit_text).setText("")
    }

    private fun createContentEditTextOnTouchListener(): View.OnTouchListener {
        return object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Stops the scrolling parent from taking the gesture, so the content field gets
                // the drag itself.
                v.parent.requestDisallowInterceptTouchEvent(true)
                // ACTION_MASK strips the pointer-index bits, so the comparison also matches events
                // from multi-touch.
                when (event.action and MotionEvent.ACTION_MASK) {
                    // Hands interception back to the parent once the finger lifts.
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false leaves the event to the EditText's own handling, such as cursor
                // placement and scrolling.
                return false
            }
        }
    }

    private fun setView() {
        findViewById<EditText>(R.id.account_edit_text).isEnabled = true
        findViewById<EditText>(R.id.nickname_edit_text).isEnabled = true
        findViewById<EditText>(R.id.account_edit_text).setText(GlobalVars.account)
        findViewById<EditText>(R.id.nickname_edit_text).setText(GlobalVars.getMemberNick())
        findViewById<TextView>(R.id.type_error_text_view).text = ""
        findViewById<TextView>(R.id.content_error_text_view).text = ""
    }

    private fun isValidInputValue(): Boolean {
        // Both checks run before they are combined, so one tap updates both error texts; `&&`
        // short-circuiting over the calls would skip the second check.
        val categoryIdEmpty = isCategoryIdEmpty()
        val setContentEmpty = UiUtil.setEmptyError(
            findViewById(R.id.content_edit_text),
            findViewById(R.id.content_error_text_view),
            R.string.this_field_not_blank
        )
        return !categoryIdEmpty && !setContentEmpty
    }

    private fun isCategoryIdEmpty(): Boolean {
        var isCategoryIdEmpty = false
        Logger.debug(getCategory())
        // Empty when nothing is picked, or when the picked item's main category id is "" or null.
        if (getCategory().length == 0) {
            isCategoryIdEmpty = true
            findViewById<TextView>(R.id.type_error_text_view).setText(R.string.this_field_not_blank)
        } else {
            findViewById<TextView>(R.id.type_error_text_view).text = ""
        }
        return isCategoryIdEmpty
    }

    private fun getCategory(): String {
        // Gives the picked item's main category id, or "" when there is no pick or the id is null.
        return if (selectTypeDialogItem?.mMainCategoryID != null) selectTypeDialogItem?.mMainCategoryID
                ?: throw NullPointerException() else ""
    }

    private fun getCategoryOption(): String {
        // Same rule as getCategory, applied to the option id.
        return if (selectTypeDialogItem?.mOptionOID != null) selectTypeDialogItem?.mOptionOID
                ?: throw NullPointerException() else ""
    }

    private fun getContent(): String {
        // Raw text, not trimmed; whether blank content is rejected depends on
        // UiUtil.setEmptyError.
        return findViewById<EditText>(R.id.content_edit_text).text.toString()
    }
}
