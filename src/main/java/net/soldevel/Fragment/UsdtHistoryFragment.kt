/*
 * Shows a paged list of USDT history rows for one of two chains, ERC 20 or TRC 20, picked with two
 * buttons. onViewCreated wires the buttons, the RecyclerView and a scroll listener, then calls
 * callApi only if the adapter holds no rows. mPageManager holds the paging state that all of these
 * share: a chain switch resets it to page "1", reaching the end of the list moves it on a page and
 * marks it as loading, and callApi reads it. The base callApi only shows a progress dialog for
 * page "1". Subclasses override it to fetch rows, pass them to updateData and record the loaded
 * chain with setOldChainType.
 */
package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.UsdtHistoryAdapter
import net.soldevel.Listener.PaginationScrollListener

@Suppress("UNCHECKED_CAST")
open class UsdtHistoryFragment: BaseFragmentKotlin() {
    /**
     * Lazy fields belong to the fragment instance, not to its view, so the paging state and the
     * loaded rows outlive a view that is destroyed and created again.
     */
    protected val mPageManager: net.soldevel.Helper.PageManager by lazy { net.soldevel.Helper.PageManager() }
    protected val mUsdtHistoryAdapter: UsdtHistoryAdapter by lazy { UsdtHistoryAdapter(ArrayList<UsdtHistoryAdapter.UsdtHistoryInfo>()) }
    /**
     * The chain the user has selected, while oldChainType is the chain of the rows on screen; the
     * two differ between a switch and the response to it.
     */
    protected var chainType: UsdtTransactionInFragment.ChainType = UsdtTransactionInFragment.ChainType.ERC
    /**
     * Starts as "ETHER", which is what getApiChainName returns for the default ERC chain, so the
     * first response is not treated as a chain switch.
     */
    private var oldChainType = "ETHER"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(net.soldevel.R.layout.fragment_usdt_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // With rows already in the kept adapter, a new view does not send the request again, which
        // would append rows the list already has.
        if(mUsdtHistoryAdapter.getData().size == 0){
            callApi()
        }
    }

    private fun initView(){
        requireView().findViewById<LinearLayout>(net.soldevel.R.id.fragment_usdt_option_view)
                .visibility = getOptionViewVisibility()

        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_ert_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_erc_chain_button)
                .text = "ERC 20"

        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_trc_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_trc_chain_button)
                .text = "TRC 20"


        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_ert_button)
                .setOnClickListener {
                    // A tap on the chain that is already selected does nothing, so the list is
                    // neither reset nor reloaded.
                    if (!isERCType()){
                        chainType = UsdtTransactionInFragment.ChainType.ERC
                        // Restart at page "1" so callApi shows the progress dialog. Old rows stay
                        // until the response arrives and isChainTypeDifferent clears them.
                        mPageManager.setCurrentPage("1")
                        changeChainStyle()
                        callApi()
                    }
                }

        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_trc_button)
                .setOnClickListener {
                    if (!isTRCType()){
                        chainType = UsdtTransactionInFragment.ChainType.TRC
                        mPageManager.setCurrentPage("1")
                        changeChainStyle()
                        callApi()
                    }
                }

        mUsdtHistoryAdapter.setOnClickListener(getAdapterItemOnClickListener())
        val layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(net.soldevel.R.id.list_recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(net.soldevel.R.id.list_recycler_view).adapter = mUsdtHistoryAdapter
        requireView().findViewById<RecyclerView>(net.soldevel.R.id.list_recycler_view).addOnScrollListener(object: PaginationScrollListener(layoutManager) {
            // The listener is handed these two checks. loadMoreItems below sets loading to true,
            // and the subclass response handlers set it back to false on success and on failure.
            override fun isLastPage(): Boolean {
                return mPageManager.isLastPage()
            }

            override fun isLoading(): Boolean {
                return mPageManager.isLoading()
            }

            override fun loadMoreItems() {
                mPageManager.setLoading(true)
                // The page moves on before the request, so callApi asks for the next page. On
                // failure minusCurrentPage steps it back. For example, a failed request for page 2
                // returns the count to 1, and the next load asks for 2 again.
                mPageManager.addCurrentPage()
                callApi()
            }
        })

    }

    protected open fun setOldChainType(chainType: String) {
        oldChainType = chainType
    }

    // True when the given chain differs from the one the listed data was loaded for
    protected open fun isChainTypeDifferent(type: String): Boolean {
        return type != oldChainType
    }

    private fun isERCType(): Boolean{
        return chainType == UsdtTransactionInFragment.ChainType.ERC
    }

    private fun isTRCType(): Boolean{
        return chainType == UsdtTransactionInFragment.ChainType.TRC
    }

    /**
     * The selected chain's button gets all_btn_button_0 with white text, and the other button gets
     * negative_button_background with logo_gradient_start text. The TRC button also tests
     * isERCType, so any chain other than ERC styles TRC as selected.
     */
    private fun changeChainStyle(){
        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_ert_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_erc_chain_button).background = ContextCompat.getDrawable(mActivity,
                        if (isERCType()) net.soldevel.R.drawable.all_btn_button_0 else net.soldevel.R.drawable.negative_button_background)
        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_ert_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_erc_chain_button).setTextColor(ContextCompat.getColor(mActivity,
                        if (isERCType()) net.soldevel.R.color.white else net.soldevel.R.color.logo_gradient_start))

        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_trc_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_trc_chain_button).background = ContextCompat.getDrawable(mActivity,
                        if (isERCType()) net.soldevel.R.drawable.negative_button_background else net.soldevel.R.drawable.all_btn_button_0)
        requireView().findViewById<View>(net.soldevel.R.id.usdt_in_trc_button)
                .findViewById<TextView>(net.soldevel.R.id.usdt_trc_chain_button).setTextColor(ContextCompat.getColor(mActivity,
                        if (isERCType()) net.soldevel.R.color.logo_gradient_start else net.soldevel.R.color.white))
    }

    /**
     * Appends to the rows already there and never replaces them. A null list adds nothing but
     * still refreshes the empty-state layout, which is shown only while the adapter is empty.
     */
    protected fun updateData(usdtHistoryInfo: List<UsdtHistoryAdapter.UsdtHistoryInfo>?){
        if (usdtHistoryInfo != null) {
            mUsdtHistoryAdapter.addData(usdtHistoryInfo)
        }

        // The nullable view means a response that arrives after the view is destroyed skips this
        // step, where requireView would throw.
        view?.findViewById<RelativeLayout>(net.soldevel.R.id.no_data_list_layout)?.visibility =
                if (mUsdtHistoryAdapter.getData().isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Later pages show no dialog while the user scrolls. Subclasses call super first and then send
     * the request.
     */
    protected open fun callApi(){
        if (mPageManager.getCurrentPage() == "1"){
            showProgressDialog()
        }
    }

    // Chain name as sent to the API
    protected open fun getApiChainName(): String{
        // Any chain other than ERC maps to "TRON". The result is also what gets compared with
        // oldChainType.
        return if (isERCType()) "ETHER" else "TRON"
    }
    /**
     * Null by default, so the base class gives the adapter no row click handler unless a subclass
     * returns one.
     */
    protected open fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener?{
        return null
    }
    protected open fun getOptionViewVisibility(): Int{
        return android.view.View.VISIBLE
    }

}
