/*
 * Drives a send-verification-code button through a timed lockout. Callers disable it with
 * disableSendVerificationButton and start countdown, which relabels the button on every tick with
 * the seconds left until CountdownUtil reports "0". At that point it re-enables the button and
 * shows the resend label.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.widget.Button

import net.soldevel.R
import net.soldevel.Utils.CountdownUtil
import net.soldevel.Utils.DrawableUtil
import net.soldevel.Utils.ResourceUtil

class VerificationManager(private val verification_button: Button) {
    /**
     * Multiplier on the 60-second base; nothing here changes it, so each countdown runs 1 × 60 =
     * 60 seconds.
     */
    private var countdownCount:Int = 1

    fun countdown(activity: Activity) {
        CountdownUtil().run(activity, countdownCount * VERIFICATION_COUNTDOWN_TIME, object : CountdownUtil.Callback {
            override fun update(count: String?) {
                verification_button.text = String.format("%s(%sS)",ResourceUtil.getString(R.string.send_verification_code), count)
                // Compared as a string, so only an exact "0" re-enables the button.
                if(count == "0"){
                    enabledSendVerificationButton()
                    verification_button.text= ResourceUtil.getString(R.string.resend_code)
                }
            }
        })
    }

    private fun enabledSendVerificationButton() {
        setSendVerificationButton(R.color.white, R.color.main, true)
    }

    fun disableSendVerificationButton() {
        setSendVerificationButton(R.color.main, R.color.white, false)
    }

    /**
     * Enabled and disabled states swap the text and background colors, while the border stays the
     * main color with stroke 2 and a 5dp radius.
     */
    private fun setSendVerificationButton(textColor:Int, backgroundColor:Int, enabled:Boolean) {
        verification_button.setTextColor(ResourceUtil.getColor(textColor))
        verification_button.background = DrawableUtil.createRound(DrawableUtil.Builder().setBorderColor(R.color.main).setBackgroundColor(backgroundColor).setStrokeWidth(2).setRoundRadiusDp(5))
        verification_button.isEnabled = enabled
    }

    companion object {
        private const val VERIFICATION_COUNTDOWN_TIME = 60
    }
}
