package net.soldevel.presenter.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout

import net.soldevel.BaseActivityKotlin
import net.soldevel.Fragment.MyMessageListFragment
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.MyMessageType
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.ReadStatus

/**
 * My messages: one tab per message type, each showing a MyMessageListFragment. A tab with unread
 * messages is marked. Pulling down reloads the shown list.
 */
class MyMessageActivity : BaseActivityKotlin() {

    private val mSwipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.my_message_swipe_refresh_layout)
    private val mTabLayout: TabLayout by bindView(R.id.my_message_tab_layout)
    private val mNoDataTextView: TextView by bindView(R.id.my_message_no_data_text_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_message)
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }

        for (type in MyMessageType.values().sortedBy { it.index }) {
            mTabLayout.addTab(mTabLayout.newTab().setText(type.tabTitle).setTag(type), false)
        }
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showMessageList(tab.tag as MyMessageType)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        mSwipeRefreshLayout.setOnRefreshListener { showMessageList(getSelectedType()) }
        // The list inside the fragment decides whether a pull scrolls it or refreshes.
        mSwipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            findViewById<RecyclerView>(R.id.list_recycler_view)?.canScrollVertically(-1) ?: false
        }

        if (savedInstanceState == null) {
            mTabLayout.getTabAt(0)?.select()
        }
    }

    override fun onResume() {
        super.onResume()
        markUnreadTabs()
    }

    /**
     * A fresh fragment loads its list from the first page; its callback ends the refresh.
     */
    private fun showMessageList(myMessageType: MyMessageType) {
        mSwipeRefreshLayout.isRefreshing = true
        supportFragmentManager.beginTransaction()
            .replace(R.id.my_message_fragment_container, MyMessageListFragment.newInstance(myMessageType))
            .commit()
    }

    private fun getSelectedType(): MyMessageType {
        val tab = mTabLayout.getTabAt(mTabLayout.selectedTabPosition)
        return tab?.tag as? MyMessageType ?: MyMessageType.SYSTEM
    }

    private fun markUnreadTabs() {
        PostAPI.getInstance().messageReadStatus(object : ApiCallback(mActivity, APItype.messageReadStatus) {
            override fun onValidResponse(response: Any?) {
                val readStatus = response as ReadStatus
                for (i in 0 until mTabLayout.tabCount) {
                    val tab = mTabLayout.getTabAt(i) ?: continue
                    val type = tab.tag as MyMessageType
                    val title = ResourceUtil.getString(type.tabTitle)
                    tab.text = if (readStatus.hasUnread(type)) ResourceUtil.getString(R.string.screens_unread_tab, title) else title
                }
            }
        })
    }

    fun setRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout.isRefreshing = refreshing
    }

    /**
     * Shows the empty-list text when the shown list has no messages.
     */
    fun checkMyMessageData(isEmpty: Boolean) {
        mNoDataTextView.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }
}
