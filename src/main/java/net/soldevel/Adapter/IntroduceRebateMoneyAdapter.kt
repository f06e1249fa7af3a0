/*
 * Lists rebate-money records in cell_introduce_rebate_money rows. Each row shows a creation time
 * and a quantity, read from the nested IntroduceRebateMoneyInfo interface. Both values arrive as
 * ready-formatted strings, which the holder copies into its two views unchanged.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R

class IntroduceRebateMoneyAdapter(data: List<IntroduceRebateMoneyInfo>) :
    BaseRecyclerViewAdapter<IntroduceRebateMoneyAdapter.IntroduceRebateMoneyInfo, IntroduceRebateMoneyAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cell_introduce_rebate_money, viewGroup,
                false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<IntroduceRebateMoneyInfo>(itemView) {
        /**
         * This id comes from `net.soldevel.gplayer_a.R`, not `net.soldevel.R` as the other ids
         * in this file do.
         */
        private val mTimeTextView: TextView = itemView
            .findViewById<TextView>(net.soldevel.gplayer_a.R.id.time_text_view)
        /**
         * Unlike the time view above, this id is resolved through net.soldevel.R.
         */
        private val mQuantityTextView: TextView = itemView
            .findViewById<TextView>(R.id.quantity_text_view)
        override fun onBindViewHolder(data: IntroduceRebateMoneyInfo) {
            // No formatting happens here; the implementer must supply display-ready text, and null
            // shows as empty.
            mTimeTextView.text = data.formatCreateTime
            mQuantityTextView.text = data.formatQuantity
        }

    }

    /**
     * Implementers provide already-formatted nullable strings; the holder reads only the two
     * format properties.
     */
    interface IntroduceRebateMoneyInfo {
        val formatCreateTime: String?

        val formatQuantity: String?

        val type: String?
    }
}
