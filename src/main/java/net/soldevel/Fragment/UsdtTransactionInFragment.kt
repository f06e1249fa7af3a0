/*
 * Shows a deposit address and its QR code for one of two chains, ERC 20 or TRC 20, and lets the
 * user switch between them with two tabs. When the view is created, the click listeners are
 * attached, the address for the current chain is requested, and the tab labels are set. Each tab
 * click stores the chosen chain in chainType and requests again. The callback fills the address
 * text, title and QR image, then restyles the tabs. chainType is the only state shared between
 * clicks and callbacks, and a response for a chain that is no longer selected is dropped.
 */
package net.soldevel.Fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.MetricUtil
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.QrCodeEncoder
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.WalletAddress

class UsdtTransactionInFragment : BaseFragmentKotlin() {

    /**
     * Starts as ERC, so the first request made from onViewCreated is for the ERC address, and
     * setUI highlights the ERC tab to match.
     */
    private var chainType: ChainType = ChainType.ERC

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_usdt_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached before the first request is sent; setUI runs right after sending,
        // without waiting for the response.
        initView()
        callApi()
        setUI()
    }

    private fun initView() {
        // Tapping copy_button copies the text of wallet_address_text_view, which stays as laid out
        // until callApi's callback fills in the address.
        OnClickListenerUtil.setCopyOnClickListener(mActivity,
            requireView().findViewById<Button>(R.id.copy_button),
            requireView().findViewById<TextView>(R.id.wallet_address_text_view))
        setOnClickListener()
    }

    private fun setUI() {
        // Sets only the initial look: ERC gets option_enable_background and white text, while TRC
        // keeps its layout style until the first response calls changeChainBtnStyle.
        val ercButton = requireView().findViewById<View?>(R.id.usdt_in_ert_button)
        ercButton?.run {
            val tabText = findViewById<TextView>(R.id.usdt_erc_chain_button)
            tabText.text = "ERC 20"

            findViewById<TextView>(R.id.usdt_erc_chain_button).background =
                ContextCompat.getDrawable(mActivity, R.drawable.option_enable_background)
            findViewById<TextView>(R.id.usdt_erc_chain_button).setTextColor(Color.WHITE)
        }

        val trcButton = requireView().findViewById<View?>(R.id.usdt_in_trc_button)
        trcButton?.run {
            val tabText = findViewById<TextView>(R.id.usdt_trc_chain_button)
            tabText.text = "TRC 20"
        }
    }

    private fun setOnClickListener() {
        requireView().findViewById<View>(R.id.usdt_in_ert_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chainType = ChainType.ERC
                callApi()
            }
        })

        requireView().findViewById<View>(R.id.usdt_in_trc_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chainType = ChainType.TRC
                callApi()
            }
        })
    }

    /**
     * Chain name passed to the API: "TRON" for TRC and an empty string for ERC.
     */
    private fun getChainType() = if (isERCType()) "" else "TRON"

    private fun isERCType() = (chainType == ChainType.ERC)

    private fun callApi() {
        showProgressDialog()
        // Captures the chain at request time so the callback can tell whether the user has
        // switched tabs since then.
        val requestedType = chainType

        PostAPI.getInstance().usdtWalletAddress(getChainType(), object :
            ApiCallback(mActivity, APItype.usdtWalletAddress) {
            override fun onValidResponse(response: Any?) {
                // Drops the response if the other tab was tapped meanwhile (for example, ERC
                // requested, then TRC tapped before it returned) or if the fragment's view is
                // gone, since requireView throws when there is no view.
                if (requestedType != chainType || view == null) return
                val usdtWalletAddress = response as WalletAddress
                requireView().findViewById<TextView?>(R.id.wallet_address_text_view)?.text =
                    usdtWalletAddress.address
                requireView().findViewById<TextView?>(R.id.wallet_address_title_text_view)?.text =
                    getAddressTitleText()

                // The QR side is 58% of the screen width, truncated: a 1080 px wide screen gives
                // 626 px, drawn as a square.
                val width = (MetricUtil.getScreenWidth(mActivity) * 0.58).toInt()
                requireView().findViewById<ImageView?>(R.id.qrcode_image_view)?.setImageBitmap(
                    QrCodeEncoder.encodeAsBitmap(usdtWalletAddress.address,
                        BarcodeFormat.QR_CODE, width, width)
                )

                // Tabs are restyled only here, so the highlight moves when the new address is
                // shown, not at the moment of the tap.
                changeChainBtnStyle()
            }
        })
    }

    private fun getAddressTitleText() =
        if (isERCType()) ResourceUtil.getString(R.string.wallet_address) else ResourceUtil.getString(R.string.address_trc)

    /**
     * The selected chain gets all_btn_button_0 with white text, and the other gets
     * negative_button_background with logo_gradient_start text.
     */
    private fun changeChainBtnStyle() {
        val ercButton: View? = requireView().findViewById(R.id.usdt_in_ert_button)
        ercButton?.run {
            val tabText = findViewById<TextView>(R.id.usdt_erc_chain_button)
            tabText.background =
                ContextCompat.getDrawable(mActivity, if (isERCType()) R.drawable.all_btn_button_0 else R.drawable.negative_button_background)

            findViewById<TextView>(R.id.usdt_erc_chain_button).setTextColor(
                ContextCompat.getColor(mActivity, if (isERCType()) R.color.white else R.color.logo_gradient_start)
            )
        }

        val trcButton: View? = requireView().findViewById(R.id.usdt_in_trc_button)
        trcButton?.run {
            val tabText = findViewById<TextView>(R.id.usdt_trc_chain_button)
            tabText.background =
                ContextCompat.getDrawable(mActivity, if (isERCType()) R.drawable.negative_button_background else R.drawable.all_btn_button_0)

            findViewById<TextView>(R.id.usdt_trc_chain_button).setTextColor(
                ContextCompat.getColor(mActivity, if (isERCType()) R.color.logo_gradient_start else R.color.white)
            )
        }
    }

    enum class ChainType {
        ERC,
        TRC
    }
}
