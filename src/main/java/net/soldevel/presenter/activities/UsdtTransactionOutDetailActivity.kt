/*
 * Shows the details of one transaction: coin type, amount, fee, address, order id, time and tx id.
 * The transaction and its chain type arrive as intent extras built by newInstance and are read
 * lazily the first time they are used. onCreate sets the layout, then initView wires the click
 * handlers and setView fills in the text. Both rely on the computed properties statusType, time,
 * txId and uriString, which derive their values from the transaction's status code. When a real tx
 * id is shown, tapping it opens a block explorer page for the matching chain.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivityKotlin
import net.soldevel.Fragment.UsdtTransactionInFragment
import net.soldevel.R
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.presenter.StatusType
import net.soldevel.presenter.Transaction

class UsdtTransactionOutDetailActivity : BaseActivityKotlin() {
    companion object {
        const val KEY_TRANSACTION = "key_Transaction"
        const val KEY_CHAINTYPE = "key_chainType"

        /**
         * The activity reads both extras back under these keys, and the lazy casts fail on first
         * access if either extra is missing or of another type.
         */
        fun newInstance(activity: Activity, transaction: Transaction, chainType: UsdtTransactionInFragment.ChainType): Intent {
            val intent = Intent(activity, UsdtTransactionOutDetailActivity::class.java)
            intent.putExtra(KEY_TRANSACTION, transaction)
            intent.putExtra(KEY_CHAINTYPE, chainType)
            return intent
        }
    }

    /**
     * The extra is first read during initView, because txId reaches the transaction through
     * statusType.
     */
    private val transaction: Transaction by lazy { intent.getSerializableExtra(KEY_TRANSACTION) as Transaction }
    private val chainType: UsdtTransactionInFragment.ChainType by lazy { intent.getSerializableExtra(KEY_CHAINTYPE) as UsdtTransactionInFragment.ChainType }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usdt_transaction_out_detail)

        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        OnClickListenerUtil.setCopyOnClickListener(findViewById<TextView>(R.id.order_id_text_view))
        OnClickListenerUtil.setCopyOnClickListener(findViewById<TextView>(R.id.address_title_text_view), findViewById<TextView>(R.id.address_text_view))
        OnClickListenerUtil.setCopyOnClickListener(findViewById<TextView>(R.id.tx_id_title_text_view), findViewById<TextView>(R.id.tx_id_text_view))
        // Only statuses that carry a real tx id make it tappable; otherwise txId equals the
        // placeholder text and no listener is set.
        if (StatusType.NULL.statusText != txId) {
            findViewById<TextView>(R.id.tx_id_text_view).setOnClickListener {
                try {
                    // The link is the explorer domain, a slash, then the tx id.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(uriString + "/" + txId))
                    )
                } catch (e: ActivityNotFoundException) {
                    // No installed app opens the explorer page; the tap is ignored.
                }
            }
        }
    }

    private fun setView() {
        findViewById<TextView>(R.id.coin_type_text_view).text = transaction.getCoinType()
        findViewById<TextView>(R.id.amount_text_view).text = EditUtil.decimalFormat(transaction.amount, WalletUtil.WalletType.USDT)
        // The fee and the coin type are joined with no separator between them.
        findViewById<TextView>(R.id.fee_text_view).text =
            "%s%s".format(EditUtil.decimalFormat(transaction.fee, WalletUtil.WalletType.USDT), transaction.getCoinType())
        findViewById<TextView>(R.id.address_text_view).text = transaction.transAddress
        findViewById<TextView>(R.id.order_id_text_view).text = transaction.orderId
        findViewById<TextView>(R.id.time__text_view).text = time
        // The same check as in initView styles the tappable tx id as blue underlined text, so it
        // looks like a link.
        if (StatusType.NULL.statusText != txId) {
            findViewById<TextView>(R.id.tx_id_text_view).text =
                    Html.fromHtml("<u><font color='blue'>" + txId + "</font></u>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.tx_id_text_view).text = txId
        }
    }

    /**
     * Each access recomputes the status from the status code, so every getter below re-derives its
     * value.
     */
    private val statusType: StatusType
        get() {
            return StatusType.getInstance(transaction.statusCode)
        }

    private val time: String
        get() {
            // An unfinished transaction shows "-" in place of its update time.
            return if (statusType !== StatusType.FINISH) "-" else transaction.getUpdateDateTimeSlash()
        }

    private val txId: String
        get() {
            // Only PROCESSING and FINISH expose the stored tx id; every other status yields the
            // placeholder text.
            return when (statusType) {
                StatusType.PROCESSING, StatusType.FINISH -> transaction.txId
                else -> StatusType.NULL.statusText
            }
        }

    private val uriString: String
        get() {
            // A chain type whose string form is "ERC" selects the ether explorer domain; any other
            // value selects the tron one.
            return if (this.chainType.toString() == "ERC") {
                ResourceUtil.getString(R.string.domain_ether_scan)
            } else {
                ResourceUtil.getString(R.string.domain_trons_scan)
            }
        }
}
