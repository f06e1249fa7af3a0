/*
 * Collects a one-to-five star rating and an optional comment for a customer service conversation
 * and submits them. The CustomerService passed through newIntent is read back in initMember and
 * supplies the room id. A star tap first resets all five images to empty, then records the chosen
 * Score in mSource and fills stars up to it; the score getter reads mSource. Send stays blocked
 * while no star is chosen, rejects comments over 100 characters with an inline error, and
 * otherwise posts room id, score and comment, closing the screen on a valid response.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CustomerService

class SatisfactionSurveyActivity : BaseActivityKotlin() {
    private lateinit var mCustomerService: CustomerService

    companion object {
        /**
         * The same key is written by newIntent and read by initMember.
         */
        const val KEY_CUSTOMER_SERVICE = "key_customer_service"

        @JvmStatic
        fun newIntent(context: Context, customerService: CustomerService): Intent {
            return Intent()
                .setClass(context, SatisfactionSurveyActivity::class.java)
                .putExtra(KEY_CUSTOMER_SERVICE, customerService)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_satisfaction_survey)
        initMember()
        initView()
        setView()
    }

    private fun initMember() {
        // The cast throws if the extra is absent, so this activity must be started with an intent
        // from newIntent.
        mCustomerService = intent.getSerializableExtra(KEY_CUSTOMER_SERVICE) as CustomerService
    }

    private fun initView() {
        findViewById<ImageView>(R.id.star_one_image_view).setOnClickListener {
            // The reset is needed because setStarScore only fills stars 1..n and never clears
            // higher ones; going from FOUR to TWO without it would leave stars three and four
            // filled.
            initStarScore()
            setStarScore(Score.ONE)
        }
        findViewById<ImageView>(R.id.star_two_image_view).setOnClickListener {
            initStarScore()
            setStarScore(Score.TWO)
        }
        findViewById<ImageView>(R.id.star_three_image_view).setOnClickListener {
            initStarScore()
            setStarScore(Score.THREE)
        }
        findViewById<ImageView>(R.id.star_four_image_view).setOnClickListener {
            initStarScore()
            setStarScore(Score.FOUR)
        }
        findViewById<ImageView>(R.id.star_five_image_view).setOnClickListener {
            initStarScore()
            setStarScore(Score.FIVE)
        }
        findViewById<Button>(R.id.send_button).setOnClickListener {
            // Only the first true branch runs: with no star an alert is shown; otherwise
            // isContentValid both updates the error text and gates the submit, and invalid content
            // stops here.
            when{
                isStarScoreEmpty() -> showNeedStarScoreAlert()
                isContentValid() -> satisfactionSurvey()

            }
        }
        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.feedback_text).setOnClickListener {
            startActivity(
                Intent(mActivity, FeedbackActivity::class.java).putExtra(
                    "isStartBySatisfactionSurveyActivity", true
                )
            )
        }
    }

    private fun setView() {
        // The screen starts at ZERO, so send is blocked until a star is tapped.
        initStarScore()
        findViewById<TextView>(R.id.title_comment_text_view).text =
            ResourceUtil.getString(R.string.w_comment) + "："
        findViewById<TextView>(R.id.content_error_msg).text = ""
    }

    private fun initStarScore() {
        setStarScore(Score.ZERO)
    }

    private fun setStarScore(score: Score) {
        // The score is stored before drawing, so the score sent always matches the stars shown.
        setScore(score)

        when (score) {
            Score.ZERO -> {
                findViewById<ImageView>(R.id.star_one_image_view)
                    .setImageResource(R.drawable.ranking_icon_star_0)
                findViewById<ImageView>(R.id.star_two_image_view)
                    .setImageResource(R.drawable.ranking_icon_star_0)
                findViewById<ImageView>(R.id.star_three_image_view)
                    .setImageResource(R.drawable.ranking_icon_star_0)
                findViewById<ImageView>(R.id.star_four_image_view)
                    .setImageResource(R.drawable.ranking_icon_star_0)
                findViewById<ImageView>(R.id.star_five_image_view)
                    .setImageResource(R.drawable.ranking_icon_star_0)
            }
            else -> {
                // For THREE, i runs 1 to 3 and fills the first three stars, leaving four and five
                // as reset.
                for (i in 1..score.score) {
                    when (i) {
                        1 -> findViewById<ImageView>(R.id.star_one_image_view)
                            .setImageResource(R.drawable.ranking_icon_star_1)
                        2 -> findViewById<ImageView>(R.id.star_two_image_view)
                            .setImageResource(R.drawable.ranking_icon_star_1)
                        3 -> findViewById<ImageView>(R.id.star_three_image_view)
                            .setImageResource(R.drawable.ranking_icon_star_1)
                        4 -> findViewById<ImageView>(R.id.star_four_image_view)
                            .setImageResource(R.drawable.ranking_icon_star_1)
                        5 -> findViewById<ImageView>(R.id.star_five_image_view)
                            .setImageResource(R.drawable.ranking_icon_star_1)
                    }
                }
            }
        }
    }

    /**
     * Current rating, ZERO until a star is tapped; read through score.
     */
    private var mSource = Score.ZERO
    private fun setScore(source: Score) {
        mSource = source
    }

    private val score: Int
        get() = mSource.score

    /**
     * Ratings 0 to 5, where ZERO means no rating yet and blocks submission.
     */
    private enum class Score constructor(val score: Int) {
        ZERO(0),
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5)
    }

    private val roomId: String
        get() = mCustomerService.roomId

    /**
     * Read live from the edit text at submit time.
     */
    private val comment: String
        get() = findViewById<EditText>(R.id.content_edit_text).text.toString()

    private fun isContentValid(): Boolean {
        // The message is set or cleared on every call: 101 characters shows the
        // one-hundred-characters text, 100 clears it and passes.
        findViewById<TextView>(R.id.content_error_msg).text =
            when {
                findViewById<EditText>(R.id.content_edit_text).text.length > 100 -> ResourceUtil.getString(R.string.one_hundred_characters)
                else -> ""
            }
        return findViewById<EditText>(R.id.content_edit_text).text.length <= 100
    }

    private fun isStarScoreEmpty(): Boolean {
        return score == 0
    }

    private fun showNeedStarScoreAlert() {
        DialogUtil.showErrorMessage(mActivity, R.string.fill_in_comment)
    }

    private fun satisfactionSurvey() {
        showProgressDialog()
        PostAPI.getInstance().satisfactionSurvey(
            roomId,
            score.toString(),
            comment,
            object : ApiCallback(mActivity, APItype.satisfactionSurvey) {
                override fun onValidResponse(response: Any) {
                    // The screen closes only on a valid response; other outcomes are left to
                    // ApiCallback.
                    finish()
                }
            })
    }
}
