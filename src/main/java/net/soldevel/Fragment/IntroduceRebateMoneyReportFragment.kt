/*
 * Shows a paged list of introducer rebate reports in a RecyclerView. When the view is created, the
 * list gets a pagination scroll listener, and the first fetch runs only if the adapter is still
 * empty. Each fetch sends PageManager.date as a cursor. The reply's lastId becomes the next
 * cursor, its reports are appended, and a null or empty list marks the last page. PageManager's
 * isLoading flag is shared: the scroll listener sets it before a fetch, and both response
 * callbacks clear it.
 */
package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.IntroduceRebateMoneyReportAdapter
import net.soldevel.Adapter.IntroduceRebateMoneyReportAdapter.IntroduceRebateMoneyReportInfo
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.IntroducerRebatesReport

class IntroduceRebateMoneyReportFragment : BaseFragmentKotlin() {
    /**
     * BEGIN is the only value, so the when in callApi has a single branch.
     */
    private enum class ApiStatus { BEGIN }

    private val mPageManager: PageManager by lazy { PageManager() }
    /**
     * The adapter lives on the fragment instance and starts with an empty list, so rows loaded
     * earlier stay while the instance lives; callApi's emptiness check relies on this.
     */
    private val mIntroduceRebateMoneyReportAdapter: IntroduceRebateMoneyReportAdapter by lazy {
        val introduceRebateMoneyReportInfoList: MutableList<IntroduceRebateMoneyReportInfo> =
            arrayListOf()
        IntroduceRebateMoneyReportAdapter(introduceRebateMoneyReportInfoList)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_introducer_rebate_money_report, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        callApi(ApiStatus.BEGIN)
    }

    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = linearLayoutManager
            adapter = mIntroduceRebateMoneyReportAdapter
            addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
                // The listener requests more rows only when this is false and isLastPage is false,
                // which stops duplicate fetches while one is in flight.
                override fun isLoading(): Boolean = mPageManager.isLoading
                override fun isLastPage(): Boolean = mPageManager.isLastPage
                override fun loadMoreItems() {
                    // Set before the request so further scroll events are ignored until a callback
                    // clears it.
                    mPageManager.isLoading = true
                    // The page counter is not sent to the API; only the first-page check in
                    // getRebatesReport reads it.
                    mPageManager.addCurrentPage()
                    getRebatesReport()
                }
            })
        }
    }

    /**
     * A null list is ignored, while an empty list is passed on and appends nothing.
     */
    private fun updateData(introduceRebateMoneyInfo: List<IntroduceRebateMoneyReportInfo>?) {
        if (introduceRebateMoneyInfo != null) mIntroduceRebateMoneyReportAdapter.addData(
            introduceRebateMoneyInfo
        )
    }

    private fun callApi(apiStatus: ApiStatus) {
        when (apiStatus) {
            // Skips the fetch when rows already exist, so recreating the view does not reload or
            // duplicate them.
            ApiStatus.BEGIN -> if (mIntroduceRebateMoneyReportAdapter.data.size == 0) getRebatesReport()
        }
    }

    private fun getRebatesReport() {
        // currentPage is compared as the string "1", so the progress dialog appears only for the
        // first page, not for scroll loads.
        if (mPageManager.currentPage == "1") showProgressDialog()
        PostAPI.getInstance()
            .introducerRebatesReport(
                mPageManager.date,
                object : ApiCallback(mActivity, APItype.introducerRebatesReport) {
                    override fun onValidResponse(response: Any?) {
                        // The response is cast directly, so any other type would throw
                        // ClassCastException.
                        val apiResponse = response as IntroducerRebatesReport
                        val reportList = apiResponse.reports
                        updateData(reportList)
                        // The reply's lastId is sent as the date on the next scroll fetch, so each
                        // page continues after the previous one.
                        mPageManager.date = apiResponse.lastId
                        // A null or empty page marks the end, and the scroll listener then stops
                        // loading.
                        mPageManager.isLastPage = reportList == null || reportList.isEmpty()
                        mPageManager.isLoading = false
                    }

                    override fun onInvalidResponse() {
                        super.onInvalidResponse()
                        // Clearing the flag lets a later scroll retry, but the page counter has
                        // already advanced.
                        mPageManager.isLoading = false
                    }
                })
    }
}
