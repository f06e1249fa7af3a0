/*
 * Base screen for setting or changing a mobile number with a country-code picker. initMember
 * builds the country list and preselects its first entry, and clicking the code label opens a
 * SelectDialog whose choice updates both the label and selectedDialogItem. The verify and send
 * buttons first check that neither the code nor the number is blank, then call open hooks that
 * subclasses override. The title is chosen on each resume from whether a member mobile is already
 * stored, and system back is sent to backOnClickListener.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.Dialog.SelectDialog
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil

open class BaseSettingMobileActivity : BaseActivityKotlin() {

    /**
     * Built once per activity, and the same list instances are handed to every dialog opened.
     */
    lateinit var dialogItem: List<CountryCodeSelectDialogItem>
    /**
     * Holds the first entry from the start, but setView leaves the label blank, so the empty check
     * still reports a missing country code until the user picks one.
     */
    lateinit var selectedDialogItem: CountryCodeSelectDialogItem
    lateinit var verificationManager: VerificationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_mobile)

        initMember()
        initView()
        setView()
    }

    override fun onResume() {
        super.onResume()

        findViewById<TextView>(R.id.titleTextView).apply {
            text = ResourceUtil.getString(if (TextUtils.isEmpty(GlobalVars.getMemberMobile())) R.string.set_up_phone else R.string.change_phone)
        }
    }

    private fun initMember() {
        dialogItem = createSelectDialogItems()
        // Requires a non-empty list; an override that returns no items makes this index throw.
        selectedDialogItem = dialogItem[0]
        verificationManager = VerificationManager(findViewById(R.id.verification_button))
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { backOnClickListener() }

        findViewById<TextView>(R.id.country_code_text_view)
                .setOnClickListener {
                    SelectDialog
                            .show(SelectDialog
                                    .Builder<CountryCodeSelectDialogItem>(mActivity)
                                    .setTitleRes(R.string.choose_country_code)
                                    .setItems(dialogItem)
                                    .setOnClickListener(object : SelectDialog.OnClickListener<CountryCodeSelectDialogItem> {
                                        override fun onClick(item: CountryCodeSelectDialogItem?) {
                                            findViewById<TextView>(R.id.country_code_text_view).apply {
                                                // The !! throws if the dialog ever passes a null
                                                // item.
                                                text = item!!.selectDialogItemTitle
                                            }
                                            selectedDialogItem = item!!
                                        }
                                    }))
                }

        findViewById<Button>(R.id.verification_button).setOnClickListener {
            if (isEmptyCountryCodeMobile()) return@setOnClickListener

            verificationOnClickListener()
        }

        findViewById<Button>(R.id.send_button).setOnClickListener {
            if (isEmptyCountryCodeMobile()) return@setOnClickListener

            sendButtonOnClickListener()
        }
    }

    private fun isEmptyCountryCodeMobile(): Boolean {
        // Both checks are run into separate values before they are combined, so both error
        // messages are updated on one click; writing them directly with || would skip the second
        // check when the first fails.
        val countryCode = UiUtil.setEmptyError(
                findViewById(R.id.country_code_text_view),
                findViewById(R.id.countryCode_error_text_view),
                R.string.country_code_select)

        val mobile = UiUtil.setEmptyError(
                findViewById(R.id.mobile_edit_text),
                findViewById(R.id.mobile_error_text_view),
                R.string.mobile_phone_number_cannot_be_blank)
        // True if either field is blank, which makes the button listeners return without calling
        // the hook.
        return countryCode || mobile
    }

    /**
     * The list order is the order shown in the dialog, and the first entry is the default.
     */
    open fun createSelectDialogItems(): List<CountryCodeSelectDialogItem> {
        val list = ArrayList<CountryCodeSelectDialogItem>().apply {
            add(CountryCodeSelectDialogItem("86", R.string.china))
            add(CountryCodeSelectDialogItem("886", R.string.taiwan))
            add(CountryCodeSelectDialogItem("852", R.string.hongkong))
            add(CountryCodeSelectDialogItem("853", R.string.macao))
            add(CountryCodeSelectDialogItem("30", R.string.greece))
            add(CountryCodeSelectDialogItem("27", R.string.south_africa))
            add(CountryCodeSelectDialogItem("243", R.string.democratic_congo))
            add(CountryCodeSelectDialogItem("242", R.string.republic_congo))
            add(CountryCodeSelectDialogItem("95", R.string.myanmar))
            add(CountryCodeSelectDialogItem("66", R.string.thailand))
            add(CountryCodeSelectDialogItem("856", R.string.laos))
            add(CountryCodeSelectDialogItem("63", R.string.philippines))
            add(CountryCodeSelectDialogItem("62", R.string.indonesia))
            add(CountryCodeSelectDialogItem("855", R.string.cambodia))
            add(CountryCodeSelectDialogItem("82", R.string.south_korea))
        }
        // Only the first entry is flagged as selected; later picks in the dialog do not change
        // these flags.
        list[0].isSelected = true
        return list
    }

    open fun setView() {
        findViewById<TextView>(R.id.country_code_text_view).apply {
            // The label starts blank, so the user must choose a code before the empty check
            // passes.
            text = ""
        }
    }

    override fun onBackPressed() {
        // super is not called, so closing the screen is left to the hook.
        backOnClickListener()
    }

    // ----- button on click listener -----
    open fun backOnClickListener() = Unit
    open fun verificationOnClickListener() = Unit
    open fun sendButtonOnClickListener() = Unit
    // ----- end button on click listener -----

    class CountryCodeSelectDialogItem : SelectDialog.SelectDialogItem {
        var code: String
        var country: Int

        constructor(code: String, country: Int) {
            this.code = code
            this.country = country
        }

        /**
         * Every country entry can be chosen.
         */
        override fun isSelectDialogItemEnable() = true

        /**
         * For code "886" the title is the text of R.string.taiwan followed by "+886"; this string
         * is also what the label shows after a pick.
         */
        override fun getSelectDialogItemTitle() = "${ResourceUtil.getString(country)}+$code"
    }
}
