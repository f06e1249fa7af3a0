/*
 * Lists deposit and withdraw records, with each row showing a reformatted date, a localized status
 * label, a signed amount and the order id. On bind, the ViewHolder passes the status string to two
 * private helpers that recognize the same two values. The status therefore decides both the label
 * and the sign of the amount. Unknown statuses give an empty label and an empty amount text rather
 * than an error.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil

class RecordContentAdapter(data: MutableList<RecordContentInfo>) : BaseRecyclerViewAdapter<RecordContentAdapter.RecordContentInfo, RecordContentAdapter.ViewHolder>(data) {
    interface RecordContentInfo {
        val date: String
        val status: String
        /**
         * Raw number. The sign prefix is added at bind time from the status, not from the value's
         * own sign.
         */
        val amount: Double
        val orderId: String
    }

    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_record_item, viewGroup, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<RecordContentInfo>(itemView) {
        private val mTitleDate: TextView = itemView.findViewById(R.id.title_date)
        private val mTitleStatus: TextView = itemView.findViewById(R.id.title_status)
        private val mTitleAmount: TextView = itemView.findViewById(R.id.title_amount)
        private val mTitleOrderNumber: TextView = itemView.findViewById(R.id.title_order_number)
        private val mOrderNumber: TextView = itemView.findViewById(R.id.order_number)

        override fun onBindViewHolder(data: RecordContentInfo) {
            // Converts the raw date string into the DATE_TIME_DASH pattern through
            // DateFormatterUtil.
            mTitleDate.text = DateFormatterUtil.getFormatterDate(data.date, DateFormatterUtil.Formatter.DATE_TIME_DASH)
            mTitleStatus.text = getStatusFormat(data.status)
            mTitleAmount.text = getAmountFormat(data.amount, data.status)
            // The label is the order_id string followed by a full-width colon "：", not an ASCII
            // colon.
            mTitleOrderNumber.text = ResourceUtil.getString(R.string.order_id) + "："
            mOrderNumber.text = data.orderId
        }

        /**
         * Matches exact, case-sensitive strings: "deposit" gives the payment label, "withdraw"
         * gives the receipt label, and anything else (e.g. "Deposit") gives an empty label.
         */
        private fun getStatusFormat(status: String): String {
            when (status) {
                "deposit" -> return ResourceUtil.getString(R.string.payment)
                "withdraw" -> return ResourceUtil.getString(R.string.receipt)
            }
            return ""
        }

        /**
         * Deposits get a "- " prefix and withdrawals "+ ", and both are formatted by EditUtil as a
         * Main wallet value. For example, status "withdraw" with 5.0 gives "+ " followed by the
         * formatted 5.0, while an unknown status blanks the amount.
         */
        private fun getAmountFormat(amount: Double, status: String): String {
            when (status) {
                "deposit" -> return "- " + EditUtil.decimalFormat(amount, WalletUtil.WalletType.Main)
                "withdraw" -> return "+ " + EditUtil.decimalFormat(amount, WalletUtil.WalletType.Main)
            }
            return ""
        }
    }
}
