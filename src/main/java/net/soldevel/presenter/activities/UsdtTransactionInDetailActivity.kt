/*
 * Shows an incoming USDT transaction and links its hash to a block explorer page. newInstance
 * packs the Transaction and its chain type into the intent, and the lazy properties unpack them on
 * first use. initView makes the order id and tx id copyable, and adds a tap that opens the
 * explorer page. setView fills the text and draws the hash as an underlined blue link. Both
 * methods use the same test on txId, so the link style and the tap handler are only ever set
 * together.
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
import java.io.Serializable

class UsdtTransactionInDetailActivity : BaseActivityKotlin() {
    /**
     * Both lazy casts throw if their extra is missing or has the wrong type, so this screen must
     * be started through newInstance.
     */
    private val transaction: Transaction by lazy { intent.getSerializableExtra(KEY_TRANSACTION) as Transaction }
    private val chainType: UsdtTransactionInFragment.ChainType by lazy { intent.getSerializableExtra(KEY_CHAINTYPE) as UsdtTransactionInFragment.ChainType }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usdt_transaction_in_detail)
        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        OnClickListenerUtil.setCopyOnClickListener(findViewById<TextView>(R.id.order_id_text_view))
        // The title view and the value view are both passed to the copy listener.
        OnClickListenerUtil.setCopyOnClickListener(
                findViewById<TextView>(R.id.tx_id_title_text_view),
                findViewById<TextView>(R.id.tx_id_text_view)
        )
        // A txId equal to StatusType.NULL's status text means there is no hash to open, so no tap
        // handler is set.
        if (StatusType.NULL.statusText != transaction.txId)
            findViewById<TextView>(R.id.tx_id_text_view).setOnClickListener {
                try {
                    // The page address is uriString, then "/", then the hash; for example a base
                    // address B and hash H give "B/H".
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString + "/" + transaction.txId)))
                } catch (e: ActivityNotFoundException) {
                    // No installed app opens the explorer page; the tap is ignored.
                }
            }
    }

    private fun setView() {
        findViewById<TextView>(R.id.coin_type_text_view).text = transaction.getCoinType()
        findViewById<TextView>(R.id.amount_text_view).text = EditUtil.decimalFormat(transaction.amount, WalletUtil.WalletType.USDT)
        findViewById<TextView>(R.id.order_id_text_view).text = transaction.orderId
        findViewById<TextView>(R.id.time__text_view).text = transaction.getUpdateDateTimeSlash()
        if (StatusType.NULL.statusText != transaction.txId)
            // The hash is wrapped in underline and blue font tags so it looks like a link.
            findViewById<TextView>(R.id.tx_id_text_view).text = Html.fromHtml("<u><font color='blue'>" + transaction.txId + "</font></u>", Html.FROM_HTML_MODE_LEGACY)
        else
            findViewById<TextView>(R.id.tx_id_text_view).text = transaction.txId
    }

    // Block explorer base address for the transaction's chain
    private val uriString: String
        get() {
            // The chain type is compared by its string form; only "ERC" picks the Ether scan
            // domain, and any other chain type falls back to the Tron scan domain.
            return if (chainType.toString() == "ERC")
                ResourceUtil.getString(R.string.domain_ether_scan)
            else
                ResourceUtil.getString(R.string.domain_trons_scan)
        }

    companion object {
        /**
         * These keys tie newInstance to the lazy readers above, so they must stay the same on both
         * sides.
         */
        const val KEY_TRANSACTION = "key_Transaction"
        const val KEY_CHAINTYPE = "key_chainType"
        fun newInstance(activity: Activity, transaction: Transaction, chainType: UsdtTransactionInFragment.ChainType): Intent {
            return Intent(activity, UsdtTransactionInDetailActivity::class.java)
                    .putExtra(KEY_TRANSACTION, transaction as Serializable)
                    .putExtra(KEY_CHAINTYPE, chainType as Serializable)
        }
    }
}
