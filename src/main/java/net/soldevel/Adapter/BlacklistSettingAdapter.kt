/*
 * Shows a list of HistoryTrader entries for the blacklist settings: the adapter inflates
 * cell_blacklist_setting for each row, and its ViewHolder fills that row with the trader's
 * nickname and a selection icon.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.R
import net.soldevel.presenter.entities.HistoryTrader

class BlacklistSettingAdapter(data: MutableList<HistoryTrader>) : BaseRecyclerViewAdapter<HistoryTrader, BlacklistSettingAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, i: Int) =
            ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_blacklist_setting, viewGroup, false))

    class ViewHolder(itemView: View) : BaseViewHolder<HistoryTrader>(itemView) {
        private val mMessageTextView = itemView.findViewById<TextView>(R.id.history_message_text_view)
        private val mIconImageView = itemView.findViewById<ImageView>(R.id.history_icon_image_view)

        override fun onBindViewHolder(data: HistoryTrader) {
            mMessageTextView.text = data.nickname
            // The icon is chosen from isSelect on every bind, so a recycled row that last showed a
            // selected trader is reset to order_btn_select_0 when it is bound to an unselected
            // one.
            mIconImageView.setImageResource(if (data.isSelect) R.drawable.order_btn_select_1 else R.drawable.order_btn_select_0)
        }
    }
}
