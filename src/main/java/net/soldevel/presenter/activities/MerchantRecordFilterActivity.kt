/*
 * Edits a two-field filter and hands it back to the caller. newIntent carries the current filter
 * in, and onCreate fills both fields from it. Reset only clears the fields. Confirm builds a new
 * FilterInfo from the trimmed text, sets it as the result and finishes. Back finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import net.soldevel.BaseActivityKotlin
import net.soldevel.R

/**
 * Filter for the merchant deposit/withdrawal record: an order number and an amount, either may
 * be left empty. Confirming returns the filter under "data".
 */
class MerchantRecordFilterActivity : BaseActivityKotlin() {

    private val mOrderNumberEditText: EditText by bindView(R.id.merchant_record_filter_order_number_edit_text)
    private val mAmountEditText: EditText by bindView(R.id.merchant_record_filter_amount_edit_text)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant_record_filter)

        // If the extra is missing or has another type, the screen falls back to an empty filter,
        // so both fields start blank.
        val filterInfo = intent.getSerializableExtra(KEY_FILTER_INFO) as? FilterInfo ?: FilterInfo()
        mOrderNumberEditText.setText(filterInfo.orderNumber)
        mAmountEditText.setText(filterInfo.amount)

        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        // Reset clears the fields on screen only. Nothing is returned until confirm is pressed.
        findViewById<Button>(R.id.merchant_record_filter_reset_button).setOnClickListener {
            mOrderNumberEditText.setText("")
            mAmountEditText.setText("")
        }
        findViewById<Button>(R.id.send_button).setOnClickListener {
            val result = FilterInfo()
            // Trimming turns a field that holds only spaces into "".
            result.orderNumber = mOrderNumberEditText.text.toString().trim()
            result.amount = mAmountEditText.text.toString().trim()
            // The filter goes back as a Serializable extra under KEY_DATA, with RESULT_OK.
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_DATA, result))
            finish()
        }
    }

    /**
     * The record filter; empty strings mean no filter.
     */
    class FilterInfo : java.io.Serializable {
        var orderNumber: String = ""
        var amount: String = ""
    }

    companion object {
        private const val KEY_FILTER_INFO = "key_filter_info"
        private const val KEY_DATA = "data"

        @JvmStatic
        fun newIntent(context: Context, filterInfo: FilterInfo): Intent {
            // The filter travels as a Serializable extra under KEY_FILTER_INFO, the same key
            // onCreate reads.
            return Intent(context, MerchantRecordFilterActivity::class.java).putExtra(KEY_FILTER_INFO, filterInfo)
        }
    }
}
