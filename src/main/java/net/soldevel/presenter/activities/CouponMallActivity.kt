/*
 * Shows a coupon mall screen with a three-column grid of coupon categories and a looping advert
 * carousel with dot indicators. onCreate wires the views in initView, links the dots to the pager
 * in setView, then requests coupon adverts. The response fills the category grid and, when adverts
 * exist, builds a pager adapter whose first and last pages are padding pages around the real
 * adverts. Advert bitmaps arrive later through mAdvertUpdate, which is registered with
 * EventAdvertManager before loading starts and removed in onDestroy. The scroll listener and the
 * tab visibility logic both read the pager adapter, which stays null until an advert response with
 * content arrives.
 */
package net.soldevel.presenter.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_coupon_mall.*

import net.soldevel.Adapter.AdvertViewPagerAdapter
import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.CouponCategoryAdapter
import net.soldevel.BaseActivityKotlin
import net.soldevel.Helper.EventAdvertManager
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.ConvertUtil
import net.soldevel.Utils.DrawableUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CouponAdvertList
import net.soldevel.presenter.entities.CouponCategory

class CouponMallActivity : BaseActivityKotlin() {
    /**
     * Declares no members of its own; it only extends the adapter's CouponCategoryInfo interface.
     */
    abstract class CouponCategoryInfo: CouponCategoryAdapter.CouponCategoryInfo
    /**
     * Created lazily with an empty list; it is filled only by updateData once the advert response
     * arrives.
     */
    private val mCouponCategoryAdapter by lazy { CouponCategoryAdapter(mutableListOf<CouponCategoryAdapter.CouponCategoryInfo>()) as CouponCategoryAdapter }
    /**
     * Replaced on every advert response that has content; the scroll listener and shouldHideTab
     * read it.
     */
    private var mAdvertViewPagerAdapter: AdvertViewPagerAdapter? = null
    /**
     * EventAdvertManager calls this with a loaded bitmap and its pager position; the update is
     * posted to the UI thread because it changes pager views.
     */
    private val mAdvertUpdate: (Bitmap, Int) -> Unit = { bitmap, position ->
        mActivity.runOnUiThread {
            if (position != null) {
                mAdvertViewPagerAdapter?.setData(bitmap, position)
            }
        }
    }
    /**
     * Dot indicator row whose tab views updateTabsDataVisibility shows or hides, one tab per pager
     * page.
     */
    private val mAdvertTabLayout by bindView<TabLayout>(net.soldevel.gplayer_a.R.id.fragment_mall_advert_dot)

    /**
     * Views and adapters must be wired before callApi, because the response handler writes
     * straight into the grid adapter and the pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_mall)
        initView()
        setView()
        callApi()
    }

    override fun onDestroy() {
        // Unregisters the bitmap callback so image loads finishing after destroy no longer reach
        // this activity's pager adapter.
        EventAdvertManager.removeUpdateListener(mAdvertUpdate)
        super.onDestroy()
    }

    private fun initView() {
        // Gives the pager 6dp padding on the left, top and right, with none at the bottom.
        val advertInterval = ConvertUtil.toDIP(6)
        mall_fragment_wallet_advert.setPadding(advertInterval, advertInterval, advertInterval, 0)
        mall_action_bar_right_view.setOnClickListener { startActivity(Intent(mActivity, CouponHistoryActivity::class.java)) }
        mall_action_bar_right_view.background = DrawableUtil.createRound(DrawableUtil.Builder().setRoundRadiusDp(5).setBackgroundColor(R.color.main)) as Drawable?
        mCouponCategoryAdapter.setOnClickListener(getAdapterItemOnClickListener())
        val layoutManager = GridLayoutManager(this, 3)
        mall_category_recycler_view.layoutManager = layoutManager
        mall_category_recycler_view.adapter = mCouponCategoryAdapter

        mall_backTextView.setOnClickListener { finish() }
    }

    private fun setView() {
        // Passing true for autoRefresh makes the dots rebuild whenever the pager adapter is
        // swapped or changes.
        fragment_mall_advert_dot.setupWithViewPager(mall_fragment_wallet_advert, true)

        mall_fragment_wallet_advert.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Jump from the padding pages at either end to the matching real page
                    val curItem = mall_fragment_wallet_advert.currentItem
                    // Index of the last page, the trailing padding page; for 3 adverts plus 2
                    // padding pages, count is 5 and this is 4.
                    val pagerAdapterCount = mAdvertViewPagerAdapter!!.count - 1
                    when (curItem) {
                        // Settling on page 0 jumps to the last real page (3 in that example)
                        // without animation, so swiping keeps looping.
                        0 -> mall_fragment_wallet_advert.setCurrentItem(pagerAdapterCount - 1, false)
                        // Settling on the trailing padding page (4) jumps back to page 1, the
                        // first real advert.
                        pagerAdapterCount -> mall_fragment_wallet_advert.setCurrentItem(1, false)
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Not implemented.
            }

            override fun onPageSelected(position: Int) {
                // Not implemented.
            }
        })
    }

    private fun callApi() {
        couponAdvert()
    }

    /**
     * The clicked position indexes the adapter's data, which is cast to CouponCategory before
     * opening the exchange screen.
     */
    private fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener = BaseRecyclerViewAdapter.OnClickListener { position ->
        startActivity(CouponExchangeActivity.newIntent(mActivity, mCouponCategoryAdapter.data[position] as CouponCategory))

    }

    private fun updateData(couponCategories: List<CouponCategoryAdapter.CouponCategoryInfo>) {
        mCouponCategoryAdapter.addData(couponCategories)
    }

    private fun couponAdvert() {
        showProgressDialog()
        PostAPI.getInstance()
                .couponAdvert(object : ApiCallback(mActivity, APItype.couponAdvert, PostAPI.HttpMethod.GET) {
                    override fun onValidResponse(response: Any) {
                        val couponAdvertList = response as CouponAdvertList
                        // Categories are added before the advert check, so the grid fills even
                        // when there are no adverts.
                        updateData(couponAdvertList.mCouponCategory)
                        /** 移除所有的view*/
                        mall_fragment_wallet_advert.removeAllViews()

                        /** 檢查過濾後的廣告清單是否有內容*/
                        if (!couponAdvertList.isEventAdvertsNullOrEmpty) {

                            /** 為了在第1頁顯示第0個view: 要顯示前一個view，因此需要新增一個，放在最前面*/
                            mAdvertViewPagerAdapter = EventAdvertManager.createAdvertViewPagerAdapter(mActivity, couponAdvertList.limitEventAdverts)
                            mall_fragment_wallet_advert.adapter = mAdvertViewPagerAdapter
                            // Starts on page 1, the first real advert, because page 0 is the
                            // leading padding page.
                            mall_fragment_wallet_advert.currentItem = 1
                            // 如果廣告要求有超過3則廣告，則允許輪播，反之則不允許
                            mall_fragment_wallet_advert.setPagingEnabled(couponAdvertList.limitEventAdverts.count() > 3)
                            // load圖片：由於需要讀取bitmap ，因此需要在Async 的環境中執行
                            EventAdvertManager.setUpdateListener(mAdvertUpdate)
                            // 下載圖片觸發
                            EventAdvertManager.loadImage(couponAdvertList.limitEventAdverts)
                        } else {
                            // With no adverts the pager has no adapter, so there are no pages to
                            // show.
                            mall_fragment_wallet_advert.adapter = null
                        }
                        // Runs in both branches, after the pager adapter has been set or cleared.
                        updateTabsDataVisibility()
                    }
                })
    }

    private fun updateTabsDataVisibility() {
        // The range includes tabCount itself; getTabAt returns null there and the ?. chain skips
        // it.
        for (tabIndex in 0..mAdvertTabLayout.tabCount) {
            mAdvertTabLayout.getTabAt(tabIndex)?.view?.visibility = if (shouldHideTab(tabIndex)) View.GONE else View.VISIBLE
        }
    }
    /**
     * Hides the dots for the two padding pages; with 5 pages, tabs 0 and 4 are hidden and 1 to 3
     * stay visible.
     */
    private fun shouldHideTab(tabIndex: Int): Boolean {
        return when (tabIndex) {
            0 -> true
            mAdvertViewPagerAdapter!!.count - 1 -> true
            else -> false
        }
    }
}
