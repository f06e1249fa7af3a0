/*
 * Shows the details of one coupon passed in through the launching intent. Callers build that
 * intent with newIntent, which stores the coupon under KEY_DATA, and the lazy data property reads
 * it back when the screen is first filled. onCreate sets the layout, then initView wires the close
 * and copy buttons, then setView writes the coupon fields into the text views. A serial number of
 * LINK type is shown as a tappable link instead of plain text, and its copy button is hidden.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.JvmStatic

import net.soldevel.BaseActivity
import net.soldevel.R
import net.soldevel.Type.SerialNoType
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.entities.Coupon

class CouponDetailActivity : BaseActivity() {

    companion object {
        /**
         * Extra key shared by newIntent, which writes the coupon, and data, which reads it back.
         */
        private const val KEY_DATA = "key_data"
        @JvmStatic
        fun newIntent(context: Context, coupon: Coupon): Intent {
            return Intent(context, CouponDetailActivity::class.java).apply {
                putExtra(KEY_DATA, coupon)
            }
        }
    }

    /**
     * Read on first access, which is in setView during onCreate; the cast fails if the intent has
     * no coupon extra or one of another type.
     */
    val data : Coupon by lazy {
        intent.getSerializableExtra(KEY_DATA) as Coupon
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView and setView look up their views.
        setContentView(R.layout.activity_coupon_detail)
        initView()
        setView()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.action_bar_right_view).setOnClickListener { finish() }

        OnClickListenerUtil.setCopyOnClickListener(
            mActivity,
            findViewById<ImageView>(R.id.copy_serial_no_button),
            findViewById<TextView>(R.id.serial_no_text_view)
        )

        OnClickListenerUtil.setCopyOnClickListener(
            mActivity,
            findViewById<ImageView>(R.id.copy_password_no_button),
            findViewById<TextView>(R.id.password_text_view)
        )
    }

    private fun setView(){
        findViewById<TextView>(R.id.name_text_view).text = data.name
        findViewById<TextView>(R.id.denomination_text_view).text = EditUtil.integerFormat(data.denomination)
        findViewById<TextView>(R.id.password_text_view).text = data.password
        findViewById<TextView>(R.id.time_text_view).text =
            DateFormatterUtil.getFormatterDate(data.date, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
        findViewById<TextView>(R.id.expired_text_view).text =
            DateFormatterUtil.getFormatterDate(data.expiredTime, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
        // For a LINK type, serialNo becomes the href and the visible text is the string resource
        // label; LinkMovementMethod is what makes taps open the link, and the copy button is
        // hidden.
        if(SerialNoType.getInstance(data.serialNoType) == SerialNoType.LINK){
            findViewById<TextView>(R.id.serial_no_text_view).text = Html.fromHtml(
                "<a href=\"${data.serialNo}\">${ResourceUtil.getString(R.string.link)}</a>",
                Html.FROM_HTML_MODE_LEGACY)
            findViewById<TextView>(R.id.serial_no_text_view).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.serial_no_text_view).setLinkTextColor(Color.BLUE)
            findViewById<ImageView>(R.id.copy_serial_no_button).visibility = View.GONE
        }else{
            // Any other type shows the raw serial number.
            findViewById<TextView>(R.id.serial_no_text_view).text = data.serialNo
        }
    }
}
