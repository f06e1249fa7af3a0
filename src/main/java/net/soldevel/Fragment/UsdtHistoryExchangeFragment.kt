/*
 * Lists USDT exchange history by extending UsdtHistoryFragment and supplying its request, row
 * click target and option-view visibility. It uses the inherited mPageManager, mUsdtHistoryAdapter
 * and updateData. Each response appends rows, stores the date token, marks the last page on an
 * empty batch, and clears loading. A failure steps the page back so the same page can be asked for
 * again.
 */
package net.soldevel.Fragment

import android.view.View

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.UsdtExchangeDetailActivity
import net.soldevel.presenter.entities.Exchange
import net.soldevel.presenter.entities.UsdtExchangeHistory

class UsdtHistoryExchangeFragment : UsdtHistoryFragment() {
    override fun callApi() {
        // Runs the parent's callApi before sending this request.
        super.callApi()
        PostAPI.getInstance().usdtExchangeHistory(
            mPageManager.date, mPageManager.currentPage,
            object : ApiCallback(
                mActivity, APItype.usdtExchangeHistory
            ) {
                override fun onValidResponse(response: Any?) {
                    val usdtExchangeHistory = response as UsdtExchangeHistory
                    updateData(usdtExchangeHistory.exchanges)
                    // The returned date is stored for the next page request.
                    mPageManager.date = usdtExchangeHistory.date
                    // A null or empty batch ends pagination.
                    mPageManager.isLastPage = usdtExchangeHistory.exchanges.isNullOrEmpty()
                    mPageManager.setLoading(false)
                }

                override fun onInvalidResponse() {
                    super.onInvalidResponse()
                    // Clearing loading on failure lets scrolling ask for the same page again.
                    mPageManager.minusCurrentPage()
                    mPageManager.setLoading(false)
                }
            })
    }

    /**
     * Tapping a row opens its exchange detail; each item must be an Exchange for the cast below.
     */
    override fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener {
        return object : BaseRecyclerViewAdapter.OnClickListener {
            override fun onClick(position: Int) {
                startActivity(UsdtExchangeDetailActivity.newInstance(
                    mActivity, mUsdtHistoryAdapter.data[position] as Exchange))
            }
        }
    }

    override fun getOptionViewVisibility(): Int {
        // Hides the parent's option view for this list.
        return View.GONE
    }
}
