/*
 * Shows QR-code payment records in a RecyclerView list. The adapter inflates
 * cell_qrcode_payment_record_list_item for every view type and wraps it in a ViewHolder. The
 * holder looks up its child views once and, on each bind, copies display-ready strings from a
 * QrCodePaymentRecordInfo into them. Items supply already formatted text, so no formatting happens
 * here.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import net.soldevel.R

class QrCodePaymentRecordAdapter(data: MutableList<QrCodePaymentRecordInfo>) : BaseRecyclerViewAdapter<QrCodePaymentRecordAdapter.QrCodePaymentRecordInfo, QrCodePaymentRecordAdapter.ViewHolder>(data)
{
    /**
     * Row contract for this list: the bound properties are shown exactly as given, so callers must
     * format values such as the create time before binding.
     */
    interface QrCodePaymentRecordInfo
    {
        val isPayType: Boolean
        val nickFirstChar: String
        val nickname: String
        val formatCreateTime: String
        val type: String
        val status: String
        val formatQuantity: String
        val formatFee: String
        val amount: String
    }

    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false so the RecyclerView attaches the row itself. viewType is ignored,
        // so every row uses the same layout.
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_qrcode_payment_record_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<QrCodePaymentRecordInfo>(itemView) {
        private val mUserTitleButton: Button = itemView.findViewById(R.id.user_title_button)
        private val mUserStatusButton: Button = itemView.findViewById(R.id.user_status_button)
        /**
         * The nickname id comes from net.soldevel.gplayer_a.R rather than this module's R.
         */
        private val mNicknameTextView: TextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.nickname_text)
        private val mClaimTimeTextView: TextView = itemView.findViewById(R.id.claim_time_text)
        private val mBuySellTextView: TextView = itemView.findViewById(R.id.buy_sell_text)
        private val mPayStatusTextView: TextView = itemView.findViewById(R.id.pay_status_text)
        private val mQuantityTextView: TextView = itemView.findViewById(R.id.quantity_text)

        override fun onBindViewHolder(data: QrCodePaymentRecordInfo) {
            mUserTitleButton.text = data.nickFirstChar
            // The status button is hidden on every bind. INVISIBLE keeps its space in the row, and
            // because nothing here makes it visible again, recycled rows always look the same.
            mUserStatusButton.visibility = View.INVISIBLE
            mNicknameTextView.text = data.nickname
            mClaimTimeTextView.text = data.formatCreateTime
            mBuySellTextView.text = data.type
            mPayStatusTextView.text = data.status
            // The quantity view receives the amount string.
            mQuantityTextView.text = data.amount
        }
    }
}
