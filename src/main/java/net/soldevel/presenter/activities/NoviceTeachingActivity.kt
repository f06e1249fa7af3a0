/*
 * Shows nine tutorial rows, each opening NoviceTeachingImageActivity with a title and an image id.
 * onCreate wires the click listeners first and then requests the tutorial list. On success, each
 * returned item stores its image id in resIdArray at the position its key maps to, and its row is
 * hidden when that id is empty. The listeners read resIdArray only when tapped, so a tap before
 * the reply arrives passes an empty id. A progress dialog covers the request and is dismissed on
 * both the valid and invalid paths.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.NoviceTeaching
import net.soldevel.presenter.entities.NoviceTeachingList

class NoviceTeachingActivity : BaseActivityKotlin() {

    /**
     * These are the strings compared against each item's mKey. Matching is exact and
     * case-sensitive, so ECNY_TUTORIAL matches only "E-CNY-tutorial" with those capitals.
     */
    private enum class NoviceTeachingKey(val key: String) {
        IMPORTANT_INFORMATION("important"),
        DEPOSIT("deposit"), WITHDRAW("withdraw"),
        BUY_COIN("buy-coin"), SELL_COIN("sell-coin"), ORDER_ADD("order-add"),
        USDT_OUT("usdt-out"), USDT_IN("usdt-in"),
        ECNY_TUTORIAL("E-CNY-tutorial")
    }

    /**
     * Positions 0 to 8 hold image ids in the same order as the rows wired in initView; they stay
     * empty until the list request succeeds.
     */
    private val resIdArray = MutableList(9) { "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novice_teaching)
        initView()
        callGetResIdApi()
    }

    private fun initView() {
        // Each lambda reads resIdArray when clicked rather than capturing a value now, so wiring
        // the listeners before the request finishes still hands the fetched ids to later taps.
        findViewById<RelativeLayout>(R.id.important_information_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.important_information), resIdArray[0])
        }
        findViewById<RelativeLayout>(R.id.recharge_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.recharge_teaching), resIdArray[1])
        }
        findViewById<RelativeLayout>(R.id.withdrawal_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.withdrawal_teaching), resIdArray[2])
        }
        findViewById<RelativeLayout>(R.id.buy_g_coin_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.buy_g_teaching), resIdArray[3])
        }
        findViewById<RelativeLayout>(R.id.sell_g_coin_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.selling_g_teaching), resIdArray[4])
        }
        findViewById<RelativeLayout>(R.id.order_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.tutorial_pending_order), resIdArray[5])
        }
        findViewById<RelativeLayout>(R.id.usdt_transfer_out_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.u_transfer_out_teaching), resIdArray[6])
        }
        findViewById<RelativeLayout>(R.id.usdt_transfer_in_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.u_transfer_teaching), resIdArray[7])
        }
        findViewById<RelativeLayout>(R.id.kyc_in_view).setOnClickListener {
            goNoviceTeachingImageActivity(ResourceUtil.getString(R.string.digital_rmb_upload_teaching), resIdArray[8])
        }
        findViewById<ImageView>(R.id.back_image_view).setOnClickListener { finish() }
    }

    /**
     * The title comes from a string resource and the id from resIdArray; the target activity does
     * the download itself.
     */
    private fun goNoviceTeachingImageActivity(teachingName: String, imageId: String) {
        startActivity(NoviceTeachingImageActivity.newIntent(mActivity, teachingName, imageId))
    }

    /**
     * This runs once per onCreate. The dialog shown here is closed only by the two callbacks,
     * which is why both paths call dismissProgressDialog.
     */
    private fun callGetResIdApi() {
        showProgressDialog()
        PostAPI.getInstance().getNoviceTeachingList(object : ApiCallback(mActivity, APItype.noviceTeachingList, PostAPI.HttpMethod.GET) {
            override fun onValidResponse(response: Any?) {
                val mList = (response as NoviceTeachingList).mList
                setNoviceTeachingImageResData(mList)
                dismissProgressDialog()
            }
            override fun onInvalidResponse() {
                // super keeps the base ApiCallback handling for a bad reply, and the dialog is
                // closed afterwards.
                super.onInvalidResponse()
                dismissProgressDialog()
            }
        })
    }

    /**
     * Maps a key to its resIdArray position, following the row order in initView. There is no
     * branch for ECNY_TUTORIAL, so it and every other unmatched key fall to 8. For example,
     * "usdt-in" gives 7 and "E-CNY-tutorial" gives 8.
     */
    private fun getNoviceTeachingKeyIndex(key: String): Int {
        return when (key) {
            NoviceTeachingKey.IMPORTANT_INFORMATION.key -> 0
            NoviceTeachingKey.DEPOSIT.key -> 1
            NoviceTeachingKey.WITHDRAW.key -> 2
            NoviceTeachingKey.BUY_COIN.key -> 3
            NoviceTeachingKey.SELL_COIN.key -> 4
            NoviceTeachingKey.ORDER_ADD.key -> 5
            NoviceTeachingKey.USDT_OUT.key -> 6
            NoviceTeachingKey.USDT_IN.key -> 7
            else -> 8
        }
    }

    /**
     * Indexing and hiding use separate lookups: the position comes from getNoviceTeachingKeyIndex
     * and the row from the when below, which has no else. An unmatched key with an empty id
     * therefore writes position 8 but hides no row. Rows whose key never appears in the list stay
     * visible with an empty id.
     */
    private fun setNoviceTeachingImageResData(list: List<NoviceTeaching>) {
        list.forEach {
            // Each key writes its own position, whatever order the server sends.
            resIdArray[getNoviceTeachingKeyIndex(it.mKey)] = it.mResId
            // Hide the entry when it has no tutorial image
            if (it.mResId.isEmpty()) {
                // This only ever sets GONE; no path makes a row visible again.
                when (it.mKey) {
                    NoviceTeachingKey.IMPORTANT_INFORMATION.key -> {
                        findViewById<RelativeLayout>(R.id.important_information_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.DEPOSIT.key -> {
                        findViewById<RelativeLayout>(R.id.recharge_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.WITHDRAW.key -> {
                        findViewById<RelativeLayout>(R.id.withdrawal_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.BUY_COIN.key -> {
                        findViewById<RelativeLayout>(R.id.buy_g_coin_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.SELL_COIN.key -> {
                        findViewById<RelativeLayout>(R.id.sell_g_coin_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.ORDER_ADD.key -> {
                        findViewById<RelativeLayout>(R.id.order_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.USDT_OUT.key -> {
                        findViewById<RelativeLayout>(R.id.usdt_transfer_out_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.USDT_IN.key -> {
                        findViewById<RelativeLayout>(R.id.usdt_transfer_in_view).visibility = View.GONE
                    }
                    NoviceTeachingKey.ECNY_TUTORIAL.key -> {
                        findViewById<RelativeLayout>(R.id.kyc_in_view).visibility = View.GONE
                    }
                }
            }
        }
    }
}
