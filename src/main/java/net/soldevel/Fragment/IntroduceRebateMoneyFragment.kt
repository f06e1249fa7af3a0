/*
 * Shows an introducer's rebate summary, lets the user claim the rebate, and lists rebate receipts
 * page by page. When the view is created, the summary is fetched first. Its callback then loads
 * the first receipt page, but only if the list is still empty. Scrolling to the end loads further
 * pages keyed by the last id the server returned. A successful claim clears the list and the
 * paging cursor, then re-runs the same summary-then-receipts sequence.
 */
package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.soldevel.Adapter.IntroduceRebateMoneyAdapter
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.IntroducerRebatesInfo
import net.soldevel.presenter.entities.IntroducerRebatesReceipt

class IntroduceRebateMoneyFragment : BaseFragmentKotlin() {

    /**
     * These are the steps of the load sequence, and callApi picks the next request from the step
     * that just finished.
     */
    private enum class ApiStatus {
        BEGIN, INTRODUCER_REBATES_INFO_DONE, INTRODUCER_REBATES_CLAIM_DONE }

    private val mPageManager: PageManager by lazy {
        PageManager()
    }

    private val mIntroduceRebateMoneyAdapter: IntroduceRebateMoneyAdapter by lazy {
        IntroduceRebateMoneyAdapter(ArrayList())
    }

    /**
     * This is the latest summary response. Its quantity is the amount sent when claiming, so a
     * claim made before the summary arrives passes null.
     */
    private var mIntroducerRebatesInfo: IntroducerRebatesInfo? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_introducer_rebate_money, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        // Starts the chain with the summary request, and the receipts follow from its callback.
        callApi(ApiStatus.BEGIN)
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.claim_button).setOnClickListener(claimButtonOnClickListener)

        val linearLayoutManager = LinearLayoutManager(mActivity)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mIntroduceRebateMoneyAdapter
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {

            override fun loadMoreItems() {
                // Loading is set before the request so the scroll listener does not fire again
                // while one is in flight. Both response callbacks clear it.
                mPageManager.isLoading = true
                mPageManager.addCurrentPage()
                getRebatesReceipt()
            }

            override fun isLastPage(): Boolean {
                return mPageManager.isLastPage
            }

            override fun isLoading(): Boolean {
                return mPageManager.isLoading
            }

        })
    }

    private fun updateData(introduceRebateMoneyInfo: List<IntroduceRebateMoneyAdapter.IntroduceRebateMoneyInfo>?) {
        // A null receipt list adds nothing, and the caller still updates the cursor and last-page
        // flag.
        if (introduceRebateMoneyInfo == null) return

        mIntroduceRebateMoneyAdapter.addData(introduceRebateMoneyInfo)
    }

    private fun callApi(apiStatus: ApiStatus) {
        when(apiStatus) {
            ApiStatus.BEGIN, ApiStatus.INTRODUCER_REBATES_CLAIM_DONE ->
                getIntroducerRebatesInfo()
            // After a summary refresh, receipts load only when the list is empty, so the refresh
            // does not append a page twice. After a claim the list has been cleared, so the first
            // page reloads.
            ApiStatus.INTRODUCER_REBATES_INFO_DONE ->
                if (mIntroduceRebateMoneyAdapter.data.size == 0) getRebatesReceipt()
        }
    }

    private fun getIntroducerRebatesInfo() {
        PostAPI.getInstance().introducerRebatesInfo(object : ApiCallback(mActivity, APItype.introducerRebatesInfo) {

            override fun onValidResponse(response: Any?) {
                mIntroducerRebatesInfo = response as IntroducerRebatesInfo

                requireView().findViewById<TextView>(R.id.introducer_total_text_view)
                        .text = mIntroducerRebatesInfo?.introduceeCount.toString()
                requireView().findViewById<TextView>(R.id.rebate_total_text_view)
                        .text = mIntroducerRebatesInfo?.formatQuantity

                callApi(ApiStatus.INTRODUCER_REBATES_INFO_DONE)
            }

        })
    }

    private fun getRebatesReceipt() {
        // The spinner shows only for the first page, and later pages load quietly while scrolling.
        if (mPageManager.currentPage == "1") {
            showProgressDialog()
        }

        PostAPI.getInstance().introducerRebatesReceipt(mPageManager.date, object : ApiCallback(mActivity, APItype.introducerRebatesReceipt) {

            override fun onValidResponse(response: Any?) {
                val introducerRebatesReceipt = response as IntroducerRebatesReceipt

                val receiptList = introducerRebatesReceipt.receipts

                updateData(receiptList)

                // The last id becomes the cursor for the next receipt request.
                mPageManager.date = introducerRebatesReceipt.lastId

                // 判斷最後一頁的就只用來判斷是否為 null 和空值
                // 代表清單資料都取完了
                mPageManager.isLastPage = receiptList == null || receiptList.isEmpty()

                mPageManager.isLoading = false
            }

            override fun onInvalidResponse() {
                super.onInvalidResponse()
                // Loading is cleared on failure too; otherwise the scroll listener would never
                // request another page.
                mPageManager.isLoading = false
            }

        })
    }

    private val claimButtonOnClickListener: View.OnClickListener
        get() = View.OnClickListener {
            claimIntroducerRebatesMoney()
        }

    private fun claimIntroducerRebatesMoney() {
        val rebateTotalTextView = requireView().findViewById<TextView>(R.id.rebate_total_text_view)
        // This compares the displayed formatted text, so only an empty value or the exact string
        // "0" stops the claim.
        if (rebateTotalTextView.text.isNullOrEmpty() || requireView().findViewById<TextView>(R.id.rebate_total_text_view)
                        .text.toString() == "0") return

        showProgressDialog()
        PostAPI.getInstance().introducerRebatesClaim(mIntroducerRebatesInfo?.quantity, object : ApiCallback(mActivity, APItype.introducerRebatesClaim) {

            override fun onValidResponse(response: Any?) {
                // The reset happens before the refetch so the summary callback sees an empty list
                // and reloads receipts from the start.
                resetIntroducerRebatesMoneyData()
                callApi(ApiStatus.INTRODUCER_REBATES_CLAIM_DONE)
            }

        })
    }

    private fun resetIntroducerRebatesMoneyData() {
        mIntroduceRebateMoneyAdapter.clearData()
        // An empty cursor and page "1" make the next receipt request start over and show the
        // spinner.
        mPageManager.date = ""
        mPageManager.currentPage = "1"
    }
}
