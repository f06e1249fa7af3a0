package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.soldevel.R

/**
 * The QR-payment tab of MainActivity: the receive-code page (when the member may receive) and the
 * payment history, as pages of the DEFAULT strategy.
 */
class QrCodeSwitchFragment : BaseFragmentKotlin() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_qr_code_switch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pageAdapter = PageAdapter(this, StrategyMOD.DEFAULT, childFragmentManager)
        val viewPager = view.findViewById<ViewPager>(R.id.qr_code_switch_view_pager)
        viewPager.adapter = pageAdapter
        view.findViewById<TabLayout>(R.id.qr_code_switch_tab_layout).setupWithViewPager(viewPager)

        // "status_record" opens on the history page, which the strategy always adds last.
        if (STATUS_RECORD == arguments?.getString(KEY_STATUS)) {
            arguments?.remove(KEY_STATUS)
            viewPager.currentItem = pageAdapter.count - 1
        }
    }

    companion object {
        private const val KEY_STATUS = "key_status"
        private const val STATUS_RECORD = "status_record"

        @JvmStatic
        fun newBundle(status: String): Bundle {
            val bundle = Bundle()
            bundle.putString(KEY_STATUS, status)
            return bundle
        }
    }
}
