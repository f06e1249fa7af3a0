/*
 * Screen for setting security questions, built as an open base class: onCreate inflates the
 * layout, calls initMember, initView and setView, which subclasses may override, then asks
 * SafeQuestionManager to load the questions. The contract and privacy links open their screens,
 * and both the back view and the system back key go through one handler that finishes only for
 * logged-in users.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.manager.SafeQuestionManager

open class SafeQuestionActivity : BaseActivityKotlin() {
    private val mBackView: View by bindView(net.soldevel.gplayer_a.R.id.backTextView)
    private val mServiceContractView by bindView<View>(R.id.service_contract_text_view)
    private val mPrivateView by bindView<View>(R.id.private_text)
    protected val mNextView by bindView<TextView>(R.id.next_button)
    protected val mPrivateRootLayout by bindView<View>(R.id.private_root_layout)
    protected val mSafeQuestionManager by lazy { SafeQuestionManager(mActivity as AppCompatActivity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_question)

        // Subclass hooks run in this order: initMember before any view setup, and the question
        // request starts last.
        initMember()
        initView()
        setView()
        apiSecurityQuestion()
    }

    /**
     * Does not call super, so the shared handler alone decides whether the screen closes.
     */
    override fun onBackPressed() {
        backOnClickListener()
    }

    private fun apiSecurityQuestion() {
        mSafeQuestionManager.apiSecurityQuestion()
    }

    protected open fun initView() {
        mSafeQuestionManager.initView()
        mServiceContractView.setOnClickListener {
            // REORDER_TO_FRONT brings an existing instance of the screen forward instead of
            // stacking a new one.
            Intent(mActivity as Context, UserContractActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(it)
            }
        }
        mPrivateView.setOnClickListener {
            Intent(mActivity as Context, PrivatePolicyActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(it)
            }
        }
        mBackView.setOnClickListener {
            backOnClickListener()
        }
    }

    protected open fun setView() {
        mPrivateRootLayout.visibility = if (GlobalVars.isGuest()) View.GONE else View.VISIBLE
        mNextView.text = ResourceUtil.getString(R.string.verify_mobile_send)

        mSafeQuestionManager.setView()
    }

    private fun backOnClickListener() {
        // 註冊 或 另外登入設定安全問題按下返回按鈕顯示提示視窗
        if (GlobalVars.isIsLogin()) {
            finish()
            return
        }

        DialogUtil.showCancelRegisterDialog(mActivity as Context)
    }

    /**
     * Empty hook for subclasses, run first in onCreate.
     */
    protected open fun initMember() {

    }
}
