/*
 * Shows a paged, scrollable list of QR code payment records and opens a detail screen when a row
 * is tapped. The adapter and the PageManager are fields, so they outlive view recreation. The
 * PageManager holds the state shared by the scroll listener and the API callback: the current
 * page, a date token, and the loading and last-page flags. The first request is sent from
 * onViewCreated. Each success appends rows, stores the returned date for the next request, and
 * clears loading. A scroll near the end advances the page and requests again.
 */
package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.QrCodePaymentRecordAdapter
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.QrCodePaymentDetailActivity
import net.soldevel.presenter.entities.QrCodeRemit
import net.soldevel.presenter.entities.Remit

class QrCodePaymentRecordFragment : BaseFragmentKotlin() {
    /**
     * Shared by the scroll listener and callApi; both read and update its page, date and flags.
     */
    private val mPageManager: PageManager by lazy { PageManager() }
    /**
     * Starts empty and lives on the fragment, not the view, so rows loaded earlier are still here
     * when the view is recreated.
     */
    private val mQrCodePaymentRecordAdapter: QrCodePaymentRecordAdapter by lazy { QrCodePaymentRecordAdapter(arrayListOf()) }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_qr_code_payment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Only an empty adapter triggers a fetch, so a recreated view reuses the rows it already
        // has instead of requesting again.
        if (mQrCodePaymentRecordAdapter.data.size == 0) callApi()
    }

    private fun initView() {
        mQrCodePaymentRecordAdapter.setOnClickListener(
            adapterItemOnClickListener
        )

        val linearLayoutManager = LinearLayoutManager(
            mActivity
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mQrCodePaymentRecordAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            object : PaginationScrollListener(linearLayoutManager) {
                // Loading is set before the page advances, so the listener's isLoading check
                // blocks a second request while this one is in flight.
                override fun loadMoreItems() {
                    mPageManager.isLoading = true
                    mPageManager.addCurrentPage()
                    callApi()
                }

                override fun isLastPage(): Boolean
                    = mPageManager.isLastPage

                override fun isLoading(): Boolean
                    = mPageManager.isLoading
            }
        )
    }

    /**
     * Rows are appended, never replaced. A null list adds nothing but still refreshes the
     * empty-state views below.
     */
    private fun updateData(qrCodePaymentRecordInfo: List<QrCodePaymentRecordAdapter.QrCodePaymentRecordInfo>?) {
        if (qrCodePaymentRecordInfo != null) {
            mQrCodePaymentRecordAdapter.addData(qrCodePaymentRecordInfo as List<QrCodePaymentRecordAdapter.QrCodePaymentRecordInfo>)
        }

        // Both the empty image and its text appear only when the adapter holds no rows after the
        // append.
        view?.findViewById<ImageView>(R.id.noDataView)?.let { it.visibility = if (mQrCodePaymentRecordAdapter.data.isEmpty()) View.VISIBLE else View.GONE }
        view?.findViewById<TextView>(R.id.noDataTextView)?.let { it.visibility = if (mQrCodePaymentRecordAdapter.data.isEmpty()) View.VISIBLE else View.GONE }
    }

    private fun callApi() {
        // 只有第一頁顯示 progressDialog
        if (mPageManager.currentPage == "1") showProgressDialog()
        PostAPI.getInstance().qrCodePaymentRemit(
            mPageManager.date, mPageManager.currentPage,
            object : ApiCallback(
                mActivity, APItype.qrCodePaymentRemit
            ) {
                // The response is cast straight to QrCodeRemit, so this callback expects only that
                // type.
                override fun onValidResponse(response: Any?) {
                    val qrCodeRemit = response as QrCodeRemit
                    updateData(qrCodeRemit.remits)

                    // The server's date is kept and sent with every later page request.
                    mPageManager.date = qrCodeRemit.date
                    // An empty or null batch marks the last page, which stops the listener from
                    // loading more.
                    mPageManager.isLastPage = qrCodeRemit.remits.isNullOrEmpty()
                    mPageManager.isLoading = false
                }

                override fun onInvalidResponse() {
                    super.onInvalidResponse()
                    // Clearing the flag on failure lets a later scroll ask for the same page again.
                    mPageManager.minusCurrentPage()
                    mPageManager.isLoading = false
                }
            })
    }

    /**
     * The getter builds a new listener object on each read; initView reads it once.
     */
    private val adapterItemOnClickListener: BaseRecyclerViewAdapter.OnClickListener
        private get() = object : BaseRecyclerViewAdapter.OnClickListener {
            override fun onClick(position: Int) {
                startActivity(
                    QrCodePaymentDetailActivity.newIntent(
                        mActivity, mQrCodePaymentRecordAdapter.data[position] as Remit
                    )
                )
            }
        }


}
