/*
 * Shows USDT history rows. The adapter inflates cell_usdt_history_list_item, and its ViewHolder
 * resolves four TextViews once in init. On each bind, the holder copies the create time, type,
 * status and amount strings from a UsdtHistoryInfo into them, displaying the values exactly as the
 * item returns them.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R

class UsdtHistoryAdapter(data: MutableList<UsdtHistoryInfo>) : BaseRecyclerViewAdapter<UsdtHistoryAdapter.UsdtHistoryInfo, UsdtHistoryAdapter.ViewHolder>(data)
{
    /**
     * Items expose getter functions instead of properties. Binding reads getCreateTime, getType,
     * getStatus and getAmount.
     */
    interface UsdtHistoryInfo
    {
        fun getCreateTime(): String
        fun getUpdateTime(): String
        fun getType(): String
        fun getAmount(): String
        fun getUpdateDateTimeSlash(): String
        fun getStatus(): String
    }

    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_usdt_history_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<UsdtHistoryInfo>(itemView) {
        private val mTimeTextView: TextView
        private val mTypeTextView: TextView
        private val mStatusTextView: TextView
        private val mAmountTextView: TextView

        /**
         * Views are looked up once per holder here, so recycling a row only costs the four text
         * assignments in onBindViewHolder.
         */
        init {
            // These reuse the claim_time_text, buy_sell_text and pay_status_text ids that the QR
            // payment record row also uses.
            mTimeTextView = itemView.findViewById(R.id.claim_time_text)
            mTypeTextView = itemView.findViewById(R.id.buy_sell_text)
            mStatusTextView = itemView.findViewById(R.id.pay_status_text)
            // The amount id is resolved from net.soldevel.gplayer_a.R, unlike the other ids here.
            mAmountTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.amount_text)
        }

        override fun onBindViewHolder(data: UsdtHistoryInfo) {
            mTimeTextView.text = data.getCreateTime()
            mTypeTextView.text = data.getType()
            mStatusTextView.text = data.getStatus()
            mAmountTextView.text = data.getAmount()
        }
    }
}
