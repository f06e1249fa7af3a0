/*
 * Shows a countdown alert dialog for one order and sends the user's choice to the server as an
 * order handshake acknowledgement. The order fields must be set with setAlertData first, since the
 * deadline sets the countdown length and the order id and serial go into every request and intent.
 * showAutoMatchDialog and showWaitMatchDialog each build their own pair of button listeners and
 * pass them to showWaitTimeDialog. showWaitTimeDialog posts the dialog creation and then the timer
 * start to the main looper, in that order. Each button stops the shared timer before it acts.
 */
package net.soldevel.Utils.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import java.util.Date
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Type.FragmentType
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.MarkUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.LockOrderInfoActivity
import net.soldevel.presenter.entities.MilliSecondFormatter

/**
 * Holds one dialog and one timer at a time; showing a new dialog first dismisses the previous one.
 */
class WaitTimeDialogManager(activity: Activity) {

    /**
     * Serves as the context for dialogs, the main-looper handlers, intents and the ApiCallback.
     */
    internal var mActivity: Activity = activity
    var mAlertDialog: AlertDialog? = null
    private var mDialogBuilder: AlertDialog.Builder? = null
    private var mWaitMatchCancelOnClickListener: DialogInterface.OnClickListener? = null
    private var mWaitMatchConfirmOnClickListener: DialogInterface.OnClickListener? = null
    private var mAutoMatchCancelOnClickListener: DialogInterface.OnClickListener? = null
    private var mAutoMatchConfirmOnClickListener: DialogInterface.OnClickListener? = null
    internal var mCountDownTimer: CountDownTimer? = null
    internal var mMilliSecondFormatter: MilliSecondFormatter? = null

    /**
     * Extra keys read by LockOrderInfoActivity when the auto-match confirm button opens it.
     */
    internal val KEY_ORDER_ID = "key_order_id"
    internal val KEY_ORDER_SERIAL = "key_order_serial"
    internal val KEY_FINAL_GOAL = "KEY_FINAL_GOAL"

    /**
     * Values that reset the title to the full three-minute text whenever the dialog closes.
     */
    internal val DEFAULT_MINUTE = "3"
    internal val DEFAULT_SECOND = "00"

    internal var mOrderid = ""
    private var mSerialNumber = ""
    private var mOrderType = ""
    private var mAmount = ""
    private var mDeadline = ""
    private var mUserLevel = ""

    enum class HandShakeAckAction() {
        allow,
        cancel
    }

    /**
     * Returns this so calls can be chained, as in setAlertData(...).showAutoMatchDialog().
     */
    fun setAlertData(orderid: String, serialNumber: String, orderType: String, amount: String, deadline: String, userLevel: String): WaitTimeDialogManager {
        mOrderid = orderid
        mSerialNumber = serialNumber
        mOrderType = orderType
        mAmount = amount
        mDeadline = deadline
        mUserLevel = userLevel
        return this
    }

    /**
     * In the auto-match flow, either button sends a handshake ack, and the follow-up runs only
     * after a valid response.
     */
    fun showAutoMatchDialog(){
        mAutoMatchCancelOnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                stopTimer()
                // On a valid cancel response, the order id is marked and broadcast with action
                // "order_lock_broadcast", so receivers can react to the declined order.
                callOrderHandShakeAck(HandShakeAckAction.cancel.toString()) {
                    MarkUtil.addMark(getOrderid())
                    getActivity().sendBroadcast(Intent().setAction("order_lock_broadcast").putExtra("key_order_id", getOrderid()))
                }
            }
        }

        mAutoMatchConfirmOnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                stopTimer()
                // On a valid allow response, the order detail screen opens with the order id,
                // serial and exchange-order-list goal.
                callOrderHandShakeAck(HandShakeAckAction.allow.toString()) {
                    getActivity().startActivity(Intent(getActivity(), LockOrderInfoActivity::class.java).apply {
                        action = "order_detail"
                        putExtra(KEY_ORDER_ID, getOrderid())
                        putExtra(KEY_ORDER_SERIAL, getSerialNumber())
                        putExtra(KEY_FINAL_GOAL, FragmentType.exchangeOrderList)
                    })
                }
            }
        }
        showWaitTimeDialog(
                getAutoMatchDialogMessage(),
                ResourceUtil.getString(R.string.cancel_order_wait),
                ResourceUtil.getString(R.string.confirm_order_wait),
                mAutoMatchCancelOnClickListener!!,
                mAutoMatchConfirmOnClickListener!!)
    }

    // 等待系統媒合訂單流程
    fun showWaitMatchDialog(onValidResponse: () -> Unit) {

        // The negative "close window" button sends no request; it only stops the timer and runs
        // the caller's callback.
        mWaitMatchCancelOnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                stopTimer()
                onValidResponse.invoke()
            }
        }

        mWaitMatchConfirmOnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                stopTimer()
                // The positive "cancel order wait" button runs the callback only after a valid
                // cancel ack.
                callOrderHandShakeAck(HandShakeAckAction.cancel.toString()) {
                    onValidResponse.invoke()
                }
            }
        }
        showWaitTimeDialog(
                ResourceUtil.getString(R.string.wait_confirm_three_minutes),
                ResourceUtil.getString(R.string.close_window),
                ResourceUtil.getString(R.string.cancel_order_wait),
                mWaitMatchCancelOnClickListener!!,
                mWaitMatchConfirmOnClickListener!!)
    }

    // 關閉等待媒合的dialog
    fun dismissWaitMatchDialog() {
        // Acts only on a dialog that is showing, so calling it with no dialog or a dismissed one
        // does nothing.
        if (mAlertDialog != null && mAlertDialog!!.isShowing) {
            stopTimer()
            // Resets the title before dismissing so the dialog holds the default text rather than
            // the last tick.
            mAlertDialog!!.setTitle(ResourceUtil.getString(R.string.waiting_function_two, DEFAULT_MINUTE, DEFAULT_SECOND))
            mAlertDialog!!.dismiss()
        }
    }

    // 顯示等待媒合倒數視窗
    private fun showWaitTimeDialog(message: String, cancelBtnText: String, confirmBtnText: String, cancelOnClickListener: DialogInterface.OnClickListener, confirmOnClickListener: DialogInterface.OnClickListener) {
        // Countdown is the time left until the deadline, capped at three minutes. With a deadline
        // 5 minutes away, 300000 > 180000 gives 180000 ms; with 90 s left, it gives 90000 ms.
        val countdownTime = if (DateFormatterUtil.getDate(getDeadline()).time - Date().time > 3 * 60 * 1000)
            (3 * 60 * 1000).toLong()
        else
            (DateFormatterUtil.getDate(getDeadline()).time - Date().time)

        // A deadline that has passed shows no dialog, and the return comes before
        // dismissWaitMatchDialog, so any open dialog stays as it is.
        if (countdownTime <= 0) return

        // 先關閉舊的dialog
        dismissWaitMatchDialog()

        // Posting to the main looper lets this be called off the UI thread while the dialog is
        // still built on it.
        Handler(getActivity().mainLooper).post {
            // The dialog is skipped if the activity fails CheckUtil.isValidContext. The timer is
            // started only when a dialog exists.
            if (!CheckUtil.isValidContext(getActivity())) return@post
            mDialogBuilder = AlertDialog.Builder(getActivity())
            mDialogBuilder!!.apply {
                setTitle(ResourceUtil.getString(R.string.waiting_function_two, DEFAULT_MINUTE, DEFAULT_SECOND))
                setMessage(message)
                setNegativeButton(cancelBtnText, cancelOnClickListener)
                setPositiveButton(confirmBtnText, confirmOnClickListener)
            }
            mAlertDialog = mDialogBuilder!!.create()
            mAlertDialog!!.setCanceledOnTouchOutside(false)
            mAlertDialog!!.show()
        }

        // This post joins the same main-looper queue after the dialog post, so the timer starts
        // once the dialog step has run.
        startTimer(countdownTime)
    }

    private fun startTimer(countdownTime: Long) {
        Handler(getActivity().mainLooper).post {
            if (mAlertDialog == null) return@post
            // Ticks every 1000 ms until countdownTime runs out.
            mCountDownTimer = object : CountDownTimer(countdownTime, 1000) {
                // On expiry, the dialog closes the same way dismissWaitMatchDialog closes it, with
                // the title reset first.
                override fun onFinish() {
                    mAlertDialog!!.setTitle(ResourceUtil.getString(R.string.waiting_function_two,
                            DEFAULT_MINUTE, DEFAULT_SECOND))
                    mAlertDialog!!.dismiss()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Each tick puts the remaining minutes and zero-padded seconds from
                    // MilliSecondFormatter into the title.
                    mMilliSecondFormatter = MilliSecondFormatter(millisUntilFinished)
                    mAlertDialog!!.setTitle(ResourceUtil.getString(R.string.waiting_function_two,
                            mMilliSecondFormatter!!.minute, mMilliSecondFormatter!!.secondZeroPadding))
                }

            }.start()
        }
    }

    /**
     * action is the enum name, "allow" or "cancel". The callback runs only through
     * ApiCallback.onValidResponse.
     */
    internal fun callOrderHandShakeAck(action: String, onValidResponse: () -> Unit) {
        PostAPI.getInstance().orderhandshakeack(getOrderid(), getSerialNumber(), action, object : ApiCallback(getActivity(), APItype.orderhandshakeack) {
            override fun onValidResponse(response: Any) {
                onValidResponse()
            }
        })
    }

    internal fun stopTimer() {
        // Cancelling stops further ticks and onFinish, and clearing the field leaves it ready for
        // the next startTimer.
        mCountDownTimer!!.cancel()
        mCountDownTimer = null
    }

    internal fun getActivity(): Activity { return mActivity }

    internal fun getOrderid(): String { return mOrderid }

    internal fun getSerialNumber(): String { return mSerialNumber }

    private fun getAmount(): String { return mAmount }

    private fun getDeadline(): String { return mDeadline }

    private fun getUserLevel(): String { return mUserLevel }

    /**
     * Fills R.string.notice_order_type with user level, order type and the amount formatted by
     * EditUtil.integerFormat.
     */
    private fun getAutoMatchDialogMessage(): String {

        var userLevelString: String = getUserLevel()
        var orderTypeString: String = mOrderType
        var amountString: String = EditUtil.integerFormat(getAmount())

        return ResourceUtil.getString(R.string.notice_order_type, userLevelString, orderTypeString, amountString)
    }

}
