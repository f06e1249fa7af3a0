/*
 * Base screen for binding or changing an email address. The verify and send buttons both trim the
 * typed address and check it with UiUtil; the matching open hook runs only when that check reports
 * no error. The on-screen back arrow and the system back key both call backOnClickListener, so
 * subclasses decide how the screen closes. The title is chosen in onResume, depending on whether a
 * member email is already stored.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil

open class BaseSettingMailActivity : BaseActivityKotlin() {

    lateinit var verificationManager: VerificationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_mail)

        initMember()
        initView()
        setView()
    }

    override fun onResume() {
        super.onResume()

        findViewById<TextView>(R.id.titleTextView).apply {
            // With an empty GlobalVars.memberMail the title is the "bind" text; otherwise it is
            // the "change" text. Because this runs in onResume, it reflects any change made while
            // the screen was in the background.
            text = ResourceUtil.getString(if (TextUtils.isEmpty(GlobalVars.memberMail)) R.string.email_bound_title else R.string.change_email_cell)
        }
    }

    override fun onBackPressed() {
        // super is not called, so system back closes the screen only if the override finishes it.
        backOnClickListener()
    }

    private fun initMember() {
        verificationManager = VerificationManager(findViewById(R.id.verification_button))
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { backOnClickListener() }

        findViewById<EditText>(R.id.email_edit_text)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // clears the field when several characters are inserted at once
                        if (before == 0 && count > 1)
                            findViewById<EditText>(R.id.email_edit_text).setText("")
                    }
                })

        findViewById<Button>(R.id.verification_button).setOnClickListener {
            // Trimming first means surrounding spaces do not fail validation, and the hook sees
            // the trimmed address.
            setEmailEditTextTrimmed()
            // A true result means an error message was shown, so the hook is skipped.
            if (UiUtil.setMailErrorMessage(
                        findViewById(R.id.email_edit_text),
                        findViewById(R.id.mail_error_text_view))) {
                return@setOnClickListener
            }

            verificationOnClickListener()
        }

        findViewById<Button>(R.id.send_button).setOnClickListener {
            setEmailEditTextTrimmed()
            if (UiUtil.setMailErrorMessage(
                        findViewById(R.id.email_edit_text),
                        findViewById(R.id.mail_error_text_view))) {
                return@setOnClickListener
            }

            sendButtonOnClickListener()
        }

        findViewById<TextView>(R.id.skip_text_view).setOnClickListener { skipOnClickListener() }
    }

    private fun setEmailEditTextTrimmed() {
        findViewById<EditText>(R.id.email_edit_text)
                .setText(findViewById<EditText>(R.id.email_edit_text).text?.trim())
    }

    /**
     * Called at the end of onCreate; it does nothing by default.
     */
    open fun setView() = Unit

    // ----- button on click listener -----
    open fun backOnClickListener() = Unit
    open fun verificationOnClickListener() = Unit
    open fun sendButtonOnClickListener() = Unit
    open fun skipOnClickListener() = Unit
    // ----- end button on click listener -----
}
