/*
 * Shows the user's coupon history as a paged list in a RecyclerView. PageManager holds the paging
 * state: date is the cursor sent to the API, and isLoading and isLastPage guard the scroll
 * listener. onCreate loads the first page only when the adapter is empty, and scrolling to the end
 * loads further pages. Each response is appended to the adapter and moves the cursor forward.
 * Returning from a coupon exchange with RESULT_OK clears the list and the paging state, then
 * reloads from the start, and tapping a row opens CouponDetailActivity.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.UsdtHistoryAdapter
import net.soldevel.BaseActivity
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.Coupon
import net.soldevel.presenter.entities.CouponHistory

class CouponHistoryActivity : BaseActivity() {

    private val mPageManager : PageManager by lazy { PageManager() }
    private val mHistoryAdapter : UsdtHistoryAdapter by lazy{ UsdtHistoryAdapter(arrayListOf()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_history)
        initView()
        // Fetches the first page only when the adapter holds no rows.
        if(mHistoryAdapter.data.size == 0)
            callApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the list unchanged.
        if(resultCode != Activity.RESULT_OK) return
        if(requestCode == RequestCodeUtil.COUPON_EXCHANGE){
            // The adapter and the cursor are both reset before callApi, so the reload starts from
            // the first page. Without the reset, the new rows would be appended after the stale
            // ones.
            mHistoryAdapter.clearData()
            mPageManager.init()
            callApi()
        }
    }

    private fun initView(){
        mHistoryAdapter.setOnClickListener(getAdapterItemOnClickListener())
        val layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.list_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.list_recycler_view).adapter = mHistoryAdapter
        findViewById<RecyclerView>(R.id.list_recycler_view).addOnScrollListener(object : PaginationScrollListener(layoutManager){
            override fun loadMoreItems() {
                // The flag is set before the request, so isLoading reports true and the listener
                // does not start a second load while this one runs.
                mPageManager.isLoading = true
                callApi()
            }
            override fun isLastPage(): Boolean { return mPageManager.isLastPage }
            override fun isLoading(): Boolean { return mPageManager.isLoading }
        })
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
    }

    private fun updateData(historyInfo: List<HistoryInfo>){
        mHistoryAdapter.addData(historyInfo)
        // The empty-state layout is shown only when the adapter still has no rows after the
        // append.
        findViewById<RelativeLayout>(R.id.no_data_list_layout).visibility = if (mHistoryAdapter.data.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun callApi(){
        // An empty cursor means the first page, so the progress dialog appears only then and later
        // pages load without it.
        if(TextUtils.isEmpty(mPageManager.date)) showProgressDialog()
        PostAPI.getInstance().couponHistory(mPageManager.date, object : ApiCallback(mActivity, APItype.couponHistory){
            override fun onValidResponse(response: Any?) {
                val data = (response as CouponHistory).data
                updateData(data)
                // An empty page marks the end of the list. Otherwise the last item's exId becomes
                // the next cursor: a page ending with exId "X" makes the next request send "X".
                mPageManager.isLastPage = data.isEmpty()
                mPageManager.isLoading = false
                mPageManager.date = if(data.isEmpty()) "" else data.last().exId
            }

            // On failure only the loading flag is cleared, which lets scrolling retry with the
            // same cursor and last-page state.
            override fun onInvalidResponse() {
                super.onInvalidResponse()
                mPageManager.isLoading = false
            }
        })
    }

    private fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener{
        return object : BaseRecyclerViewAdapter.OnClickListener {
            override fun onClick(position: Int) {
                // The tapped row is cast to Coupon, and CouponDetailActivity reads it back with
                // getSerializableExtra.
                startActivity(CouponDetailActivity.newIntent(mActivity, mHistoryAdapter.data[position] as Coupon))
            }
        }
    }

    /**
     * Returns empty strings for the status and update-time fields, which history rows do not
     * supply.
     */
    abstract class HistoryInfo : UsdtHistoryAdapter.UsdtHistoryInfo {
        override fun getStatus(): String {
            return ""
        }

        override fun getUpdateDateTimeSlash(): String {
            return ""
        }

        override fun getUpdateTime(): String {
            return ""
        }
    }
}
