/*
 * Lists HistoryTrader entries in cell_filter_history rows. Each row shows the trader's nickname
 * and an icon marking whether that trader is selected, and the icon is recomputed on every bind.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.R
import net.soldevel.presenter.entities.HistoryTrader

class HistoryTradersAdapter(data: List<HistoryTrader>) :
    BaseRecyclerViewAdapter<HistoryTrader, HistoryTradersAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cell_filter_history,
                viewGroup, false))
    }

    class ViewHolder(itemView: View) : BaseViewHolder<HistoryTrader>(itemView) {
        private val mMessageTextView: TextView = itemView
            .findViewById<TextView>(R.id.history_message_text_view)
        private val mIconImageView: ImageView = itemView
            .findViewById<ImageView>(R.id.history_icon_image_view)

        override fun onBindViewHolder(data: HistoryTrader) {
            mMessageTextView.setText(data.nickname)
            // Both branches set an image, so a reused row never shows the previous trader's icon.
            // For example, isSelect true gives icon_trade_ok and false gives icon_trade_no.
            mIconImageView.setImageResource(if (data.isSelect) R.drawable.icon_trade_ok else R.drawable.icon_trade_no)
        }
    }

}
