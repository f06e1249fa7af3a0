/*
 * Shows an introducer rebate detail list for the date passed in the launching intent. onCreate
 * builds the views and attaches the adapter, then makes a single request through PostAPI, and the
 * callback appends the returned records to the recycler adapter. Paging state lives in one
 * PageManager, which the scroll listener reads for last-page and loading status and updates when
 * it asks for more items.
 */
package net.soldevel

import android.os.Bundle
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.IntroduceFeedBackDetailAdapter
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.IntroducerRebatesReportDetail
import net.soldevel.presenter.entities.RecordDetail

class IntroduceFeedBackDetailActivity : BaseActivityKotlin() {
    private val mPageManager: PageManager by lazy { PageManager() }
    private val mIntroduceFeedBackDetailAdapter: IntroduceFeedBackDetailAdapter by lazy { IntroduceFeedBackDetailAdapter(ArrayList<IntroduceFeedBackDetailAdapter.IntroduceFeedBackInfoInfo>()) }


    //region CallAPI
    private fun getRebatesReportDetail() {
        // The report date is read from the intent's "date" extra, and getStringExtra yields null
        // when it is absent.
        PostAPI.getInstance().introduceRebatesReportDetail(intent.getStringExtra("date"),object :
            ApiCallback(mActivity, APItype.introducerRebatesReportDetail) {
            override fun onValidResponse(response: Any?) {

                // The response is cast to IntroducerRebatesReportDetail, so any other type throws
                // ClassCastException. The records field may be null.
                val introduceRebateMoneyInfo: List<RecordDetail>? = (response as IntroducerRebatesReportDetail).records

                updateData(introduceRebateMoneyInfo)
            }
        })
    }

    /**
     * Maps a request phase to an API call. BEGIN is the only phase and triggers the first fetch.
     */
    private fun callApi(apiStatus: ApiStatus) {
        when (apiStatus) {
            ApiStatus.BEGIN -> getRebatesReportDetail()
        }
    }

    //endregion

    enum class ApiStatus {
        BEGIN,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introducer_feeback_detail)
        initView()
        // The views are initialised before the request so the adapter is already attached to the
        // RecyclerView when the response adds rows.
        callApi(ApiStatus.BEGIN);
    }

    private fun initView() {
        (findViewById<ImageView>(R.id.backTextView)).setOnClickListener { finish() }
        val layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mIntroduceFeedBackDetailAdapter
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                // The loading flag is set before the page advances, so isLoading reports true
                // while more items are awaited.
                mPageManager.isLoading = true
                mPageManager.addCurrentPage()
            }

            override fun isLastPage(): Boolean {
                return mPageManager.isLastPage()
            }

            override fun isLoading(): Boolean {
                return mPageManager.isLoading()
            }
        })
    }

    /**
     * A null list leaves the adapter untouched. A non-null list is handed to addData.
     */
    private fun updateData(introduceRebateMoneyInfo: List<IntroduceFeedBackDetailAdapter.IntroduceFeedBackInfoInfo>?) {
        introduceRebateMoneyInfo?.let { mIntroduceFeedBackDetailAdapter.addData(it) }
    }
}
