/*
 * Shows the details of a finished QR code payment or receipt, taken from a Remit passed in the
 * launching Intent. Callers build that Intent with newIntent so the Remit sits under the key the
 * lazy property reads. onCreate inflates the layout, then initView wires the back and copy buttons
 * and picks the labels from isPayType. setView then fills the values from the same Remit.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.Serializable

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.entities.Remit

class QrCodePaymentDetailActivity : BaseActivityKotlin() {

    /**
     * Read once, on first use in initView. The non-null cast throws if the extra is missing or is
     * not a Remit, so the screen cannot open without one.
     */
    private val remitData by lazy {
        intent.getSerializableExtra(KEY_REMIT_DATA) as Remit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_payment_detail)
        // initView runs before setView so the titles and row visibility are settled before any
        // value is written.
        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }

        // Each copy button is paired with the TextView beside it; these five pairs match the five
        // fields setView fills.
        OnClickListenerUtil.setCopyOnClickListener(this, findViewById<ImageView>(R.id.copy_order_id_button), findViewById<TextView>(R.id.order_id_text))
        OnClickListenerUtil.setCopyOnClickListener(this, findViewById<ImageView>(R.id.copy_amount_button), findViewById<TextView>(R.id.amount_text))
        OnClickListenerUtil.setCopyOnClickListener(this, findViewById<ImageView>(R.id.copy_handling_fee_button), findViewById<TextView>(R.id.handling_fee_text))
        OnClickListenerUtil.setCopyOnClickListener(this, findViewById<ImageView>(R.id.copy_nickname_button), findViewById<TextView>(R.id.nickname_text))
        OnClickListenerUtil.setCopyOnClickListener(this, findViewById<ImageView>(R.id.copy_id_button), findViewById<TextView>(R.id.id_text))

        // true means the user paid, so the labels name the payee. Otherwise the user received
        // money, the labels name the payer, and the order and fee rows are hidden.
        if (remitData.isPayType) {
            findViewById<TextView>(R.id.titleTextView).text = ResourceUtil.getString(R.string.payment_complete)
            findViewById<TextView>(R.id.amount_title_view).text = ResourceUtil.getString(R.string.payment)
            findViewById<TextView>(R.id.nickname_title_text).text = ResourceUtil.getString(R.string.payee_nickname)
            findViewById<TextView>(R.id.id_title_text).text = ResourceUtil.getString(R.string.payee_ID)
        } else {
            // Only the rows are hidden; setView still writes the order id and fee text into them.
            findViewById<RelativeLayout>(R.id.order_id_view).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.handling_fee_view).visibility = View.GONE
            findViewById<TextView>(R.id.titleTextView).text = ResourceUtil.getString(R.string.receive_completed)
            findViewById<TextView>(R.id.amount_title_view).text = ResourceUtil.getString(R.string.receipt)
            findViewById<TextView>(R.id.nickname_title_text).text = ResourceUtil.getString(R.string.payer_nickname)
            findViewById<TextView>(R.id.id_title_text).text = ResourceUtil.getString(R.string.payer_ID)
        }
    }

    private fun setView() {
        // Nickname and id belong to the other party: the payee for a payment, the payer for a
        // receipt, matching the labels chosen in initView.
        findViewById<TextView>(R.id.order_id_text).text = remitData.id
        findViewById<TextView>(R.id.amount_text).text = remitData.formatQuantity
        findViewById<TextView>(R.id.handling_fee_text).text = remitData.formatFee
        findViewById<TextView>(R.id.nickname_text).text = remitData.traderNickname
        findViewById<TextView>(R.id.id_text).text = remitData.traderId
    }

    companion object {

        private const val KEY_REMIT_DATA = "key_remit_data"

        @JvmStatic
        fun newIntent(context: Context, remitData: Remit): Intent {
            return Intent(context, QrCodePaymentDetailActivity::class.java).apply {
                putExtra(KEY_REMIT_DATA, remitData as Serializable)
            }
        }

    }

}
