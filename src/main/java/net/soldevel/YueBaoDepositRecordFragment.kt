/*
 * Shows a paged list of deposit records in a RecyclerView. `onViewCreated` attaches the adapter
 * and a scroll listener, then requests the first page. Each successful response appends its
 * receipts, stores `lastId` in `mPageManager.date` as the cursor for the next request, and updates
 * the last-page and loading flags that the scroll listener reads. The empty-state image and text
 * appear only when the adapter holds no records at all.
 */
package net.soldevel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Fragment.BaseFragmentKotlin
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.YueBaoBalanceReceiptRecord

class YueBaoDepositRecordFragment : BaseFragmentKotlin() {

    private val mPageManager: PageManager by lazy { PageManager() }

    /**
     * Starts with an empty list, and every page's records are appended through `addData`.
     */
    private val mYueBaoDepositRecordAdapter: YueBaoDepositRecordAdapter by lazy {
        val list: MutableList<YueBaoDepositRecordAdapter.DepositRecordInfo> = ArrayList()
        YueBaoDepositRecordAdapter(list)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_yuebao_deposit_and_withdrawal_records, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list and its listener are set up before the first page is requested.
        initView()
        setView()
    }

    private fun setView() {
        getBalanceReport()
    }

    private fun updateData(yueBaoDepositRecordInfo: List<YueBaoDepositRecordAdapter.DepositRecordInfo>?) {
        if (yueBaoDepositRecordInfo != null) {
            mYueBaoDepositRecordAdapter.addData(yueBaoDepositRecordInfo)
        }
        val noDataView = requireView().findViewById<ImageView>(R.id.noDataView)
        if (noDataView != null) {
            // This checks the adapter's total data, not only this page, so an empty later page
            // keeps the earlier rows visible.
            noDataView.visibility = if (mYueBaoDepositRecordAdapter.data.isEmpty()) View.VISIBLE else View.GONE
        }

        val noDataTextView = requireView().findViewById<TextView>(R.id.noDataTextView)
        if (noDataTextView != null) {
            noDataTextView.visibility = if (mYueBaoDepositRecordAdapter.data.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(mActivity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mYueBaoDepositRecordAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : PaginationScrollListener(layoutManager) {
                override fun loadMoreItems() {
                    // Setting `isLoading` before the request makes `isLoading()` return true,
                    // which holds back further triggers until a callback clears it.
                    mPageManager.isLoading = true
                    mPageManager.addCurrentPage()
                    getBalanceReport()
                }

                override fun isLastPage(): Boolean
                    = mPageManager.isLastPage
                override fun isLoading(): Boolean
                    = mPageManager.isLoading
            })
    }

    private fun getBalanceReport() {
        // A progress dialog is shown only while `currentPage` equals "1".
        if (mPageManager.currentPage == "1") showProgressDialog()
        PostAPI.getInstance().yueBaoBalanceRecordReport(mPageManager.date,object : ApiCallback(mActivity,APItype.yuebaobalanceReceipt) {
            override fun onValidResponse(response: Any?) {
                // This expects the response to be a `YueBaoBalanceReceiptRecord`.
                val record = response as YueBaoBalanceReceiptRecord
                val receipts = record.receipts
                updateData(receipts)
                mPageManager.date = record.lastId
                // Once a page comes back null or empty, `isLastPage()` returns true and scrolling
                // requests no more pages.
                mPageManager.isLastPage = receipts == null || receipts.isEmpty()
                mPageManager.isLoading = false
            }

            override fun onInvalidResponse() {
                // The last-page flag is left unchanged here, so further scrolling can request
                // again.
                mPageManager.isLoading = false
            }
        })
    }
}
