/*
 * Shows one message passed in through the intent: its subject, date, HTML body and a reward-claim
 * button. The header and button come from the message and its reward status. The body comes from a
 * server call. Loading uses a shared StepActionManager with two queued steps, fetch content and
 * then mark read. The fetch callback calls run() again to move to the second step. A successful
 * claim updates the status in memory, redraws the header and sets RESULT_OK so the calling screen
 * can refresh.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.RewardStatus
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.DrawableUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ErrorCodeUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.Utils.manager.StepActionManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.ClaimReward
import net.soldevel.presenter.entities.MessageReadContent
import net.soldevel.presenter.entities.MyMessage

class MyMessageContentActivity : BaseActivity() {

    /**
     * The non-null cast means the activity must be started with an Intent carrying this extra, as
     * newInstance builds it. This one instance is also changed in place when a reward is claimed.
     */
    private val myMessage: MyMessage by lazy { intent.getSerializableExtra(KEY_MY_MESSAGE) as MyMessage }
    /**
     * Assigned in callApi before any step runs, and read again by the content callback.
     */
    private lateinit var stepActionManager: StepActionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_message_contnet)

        // setView runs after initView, and callApi runs last, so the header shows before any
        // network reply arrives.
        initView()
        setView()
        callApi()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        findViewById<TextView>(R.id.action_bar_right_icon_text_view).setOnClickListener {
            showProgressDialog()
            PostAPI.getInstance().claimReward(
                    myMessage.reward,
                    myMessage.messageId,
                    object : ApiCallback(mActivity, APItype.claimReward) {
                        public override fun onValidResponse(response: Any) {
                            val reward: ClaimReward = response as ClaimReward
                            // The result is set before any finish, so the caller sees RESULT_OK
                            // even if the user backs out after the info dialog.
                            setResult(Activity.RESULT_OK)
                            // Only the in-memory copy changes. setView then derives the button's
                            // text, enabled state, visibility and colour from RECEIVED.
                            myMessage.rewardStatus = RewardStatus.RECEIVED.code
                            setView()
                            DialogUtil.showInfo(
                                    mActivity,
                                    ResourceUtil.getString(
                                            R.string.congratulations_coins,
                                            EditUtil.decimalFormat(reward.amount, WalletUtil.WalletType.Main),
                                            WalletUtil.WalletType.Main.displayName
                                    )
                            )
                        }

                        override fun showInvalidResponseDialogOnClickListener(errorCode: String) {
                            // Only this error code closes the screen, with RESULT_OK. Any other
                            // code leaves the activity open.
                            if (ErrorCodeUtil.ErrorCodeInfo.E21003.equals(errorCode)) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                    }
            )
        }
        val webView = findViewById<WebView>(R.id.fragment_my_message_content_web_view)
        val webSettings = webView.settings
        // JavaScript is enabled before messageReadContent loads the HTML body into this view.
        webSettings.javaScriptEnabled = true
    }

    private fun setView() {
        findViewById<TextView>(R.id.cell_my_message_content_title).text = myMessage.subject
        findViewById<TextView>(R.id.cell_my_message_content_date).text = DateFormatterUtil.getFormatterDate(myMessage.createDate, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
        // Every button property comes from this status. Calling setView again after a claim
        // therefore fully resets the button.
        val rewardStatus = RewardStatus.getInstance(myMessage.rewardStatus)
        findViewById<TextView>(R.id.action_bar_right_icon_text_view).text = ResourceUtil.getString(rewardStatus.text)
        findViewById<TextView>(R.id.action_bar_right_icon_text_view).isEnabled = rewardStatus.enable
        findViewById<TextView>(R.id.action_bar_right_icon_text_view).visibility = rewardStatus.visibility
        findViewById<TextView>(R.id.action_bar_right_icon_text_view).background =
            DrawableUtil.createRound(
                DrawableUtil.Builder().setRoundRadiusDp(5)
                    .setBackgroundColor(rewardStatus.backgroundColor)
            )
    }

    private fun callApi() {
        // The steps are added in order, content first and then set-read. The first run() starts
        // the content step.
        stepActionManager = StepActionManager()
                .addStep {
                    messageReadContent()
                }
                .addStep {
                    messageSetRead()
                }
                .run()
    }

    private fun messageReadContent() {
        showProgressDialog()
        PostAPI.getInstance().messageReadContent(
                myMessage.messageId,
                object : ApiCallback(mActivity, APItype.messageReadContent) {
                    // Returning false keeps this callback from dismissing the progress dialog
                    // opened in messageReadContent.
                    override fun isDismissProgressDialog(): Boolean {
                        return false
                    }

                    public override fun onValidResponse(response: Any) {
                        val messageReadContent = response as MessageReadContent
                        val webView = findViewById<WebView>(R.id.fragment_my_message_content_web_view)
                        // There is no base URL or history URL, and the body is read as UTF-8 HTML.
                        // The concatenation still yields "utf-8".
                        webView.loadDataWithBaseURL(null, messageReadContent.message, "text/html", "utf-8".toString() + "", null)
                        // Calling run() on the shared manager again, only after the body loads,
                        // advances to messageSetRead.
                        stepActionManager.run()
                    }
                }
        )
    }

    private fun messageSetRead() {
        PostAPI.getInstance().messageSetRead(
                myMessage.messageId,
                object : ApiCallback(mActivity, APItype.messageSetRead) {
                    // The response is ignored, and the screen does not change once the message is
                    // marked read.
                    public override fun onValidResponse(response: Any) {}
                }
        )
    }

    companion object {
        private const val KEY_MY_MESSAGE = "key_my_message"
        @JvmStatic
        fun newInstance(activity: Activity, myMessage: MyMessage): Intent {
            return Intent(activity, MyMessageContentActivity::class.java)
                .putExtra(KEY_MY_MESSAGE, myMessage)
        }
    }
}
