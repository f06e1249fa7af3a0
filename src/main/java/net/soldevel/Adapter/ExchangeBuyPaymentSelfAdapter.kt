/*
 * Lists payment-type choices in cell_order_payment rows, one per
 * ExchangeBuyActivity.PayTypeSelect. The base adapter drives the flow: onCreateViewHolderHook
 * inflates a row and builds a ViewHolder, and the holder's constructor resolves the four child
 * views. onBindViewHolder then refills those views each time the row is reused for another item.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.R
import net.soldevel.presenter.activities.ExchangeBuyActivity

/**
 * Same layout and binding as `ExchangeBuyPaymentAdapter`, except the name field takes `selfValue`
 * instead of `value`.
 */
class ExchangeBuyPaymentSelfAdapter(data: List<ExchangeBuyActivity.PayTypeSelect>) :
    BaseRecyclerViewAdapter<ExchangeBuyActivity.PayTypeSelect, ExchangeBuyPaymentSelfAdapter.ViewHolder>(data) {
    /**
     * attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
     * only for layout params.
     */
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_order_payment, viewGroup, false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<ExchangeBuyActivity.PayTypeSelect>(itemView) {

        /**
         * These lookups run once per holder, so later binds just reuse the cached views.
         */
        private val mBankText: TextView = itemView.findViewById<TextView>(R.id.bank_text)
        private val mBankNameText: TextView = itemView.findViewById<TextView>(R.id.bank_name_text)
        private val mBankCheck: ImageView = itemView.findViewById<ImageView>(R.id.bank_check)
        private val mBankAccountText: TextView = itemView.findViewById<TextView>(R.id.bank_account_text)
        override fun onBindViewHolder(data: ExchangeBuyActivity.PayTypeSelect) {
            mBankText.setText(data.title)
            // This line is the only difference from `ExchangeBuyPaymentAdapter`.
            mBankNameText.setText(data.selfValue)
            // These visibility fields must hold View constants (VISIBLE, INVISIBLE or GONE). Both
            // are set unconditionally, so a recycled row is always reset to the new item's state.
            mBankCheck.visibility = data.visibility
            mBankAccountText.setText(data.encryptBankAccount)
            mBankAccountText.visibility = data.bankAccountVisibility
        }
    }
}
