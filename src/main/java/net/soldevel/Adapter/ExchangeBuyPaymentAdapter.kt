/*
 * Shows a list of payment-type choices in a RecyclerView, one cell_order_payment row per
 * ExchangeBuyActivity.PayTypeSelect. The base adapter calls onCreateViewHolderHook to inflate a
 * row and wrap it in a ViewHolder. That holder looks up its four views once, then fills them from
 * each item it is bound to.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.R
import net.soldevel.presenter.activities.ExchangeBuyActivity

class ExchangeBuyPaymentAdapter(data: List<ExchangeBuyActivity.PayTypeSelect>) :
    BaseRecyclerViewAdapter<ExchangeBuyActivity.PayTypeSelect, ExchangeBuyPaymentAdapter.ViewHolder>(data) {
    /**
     * Inflating with attachToRoot false lets the parent supply layout params while leaving the
     * RecyclerView to add the row itself.
     */
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_order_payment, viewGroup, false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<ExchangeBuyActivity.PayTypeSelect>(itemView) {

        private val mBankText: TextView = itemView.findViewById<TextView>(R.id.bank_text)
        private val mBankNameText: TextView = itemView.findViewById<TextView>(R.id.bank_name_text)
        private val mBankCheck: ImageView = itemView.findViewById<ImageView>(R.id.bank_check)
        private val mBankAccountText: TextView = itemView.findViewById<TextView>(R.id.bank_account_text)
        override fun onBindViewHolder(data: ExchangeBuyActivity.PayTypeSelect) {
            mBankText.setText(data.title)
            mBankNameText.setText(data.value)
            // The item's visibility values go straight into View visibility, so they must be View
            // constants such as VISIBLE or GONE. Both visibilities are set on every bind, so a
            // recycled row never keeps the previous item's state.
            mBankCheck.visibility = data.visibility
            mBankAccountText.setText(data.encryptBankAccount)
            mBankAccountText.visibility = data.bankAccountVisibility
        }
    }
}
