/*
 * Asks for the transaction password before opening the QR scanner, then returns the scan result to
 * whoever started this screen. The password field is wired to PasswordMaskManager for show and
 * hide and to a BiometricsManager click listener that works on the same field and mask icon. Send
 * checks for an empty password, then verifies it through PostAPI; a valid response launches
 * ScanQRActivity in MAIN mode for a result. onActivityResult forwards a successful scan as
 * RESULT_OK and closes this screen in every case.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.BaseActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.manager.BiometricsManager
import net.soldevel.Utils.manager.PasswordMaskManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.camera.ScanQRActivity

class ScanTransactionPasswordActivity : BaseActivity() {

    /**
     * One instance per activity, bound to the password field and mask icon in initView.
     */
    private var passwordMaskManager = PasswordMaskManager()

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, ScanTransactionPasswordActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_transaction_password)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }
        passwordMaskManager.setUi(
            findViewById(R.id.transaction_password_edit_text),
            findViewById(R.id.transaction_password_mask_image_view)
        )
        findViewById<ImageView>(R.id.transaction_password_mask_image_view).setOnClickListener(
            passwordMaskManager.createOnClickListener()
        )
        // CheckUtil decides whether the biometric view is shown or removed with GONE; its click
        // listener is attached either way.
        findViewById<TextView>(R.id.activity_transaction_password_biometric_image_view).setVisibility(
            if (CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity))
                View.VISIBLE
            else
                View.GONE)
        findViewById<TextView>(R.id.activity_transaction_password_biometric_image_view).setOnClickListener(BiometricsManager().createOnClickListener(mActivity, findViewById(R.id.transaction_password_edit_text), findViewById(R.id.activity_transaction_password_biometric_image_view), findViewById(R.id.transaction_password_mask_image_view)))
        findViewById<Button>(R.id.send_button).setOnClickListener {
            // A true isError means the empty-password case was handled, so the click ends without
            // a request.
            if (isError()) {
                return@setOnClickListener
            }
            transactionPasswordVerify()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_QR_SCANNER is the request code used when starting the QR scan
        if(resultCode == Activity.RESULT_OK && requestCode == RequestCodeUtil.REQUEST_QR_SCANNER){
            // The scan's data intent is passed on unchanged; any other result or request code
            // leaves no result set.
            setResult(Activity.RESULT_OK, data)
        }
        // Finishing in all cases means a cancelled scan also closes this screen instead of
        // returning to password entry.
        finish()
    }

    private fun isError(): Boolean {
        // Returns what UiUtil.showEmptyTransationPasswordDialog reports for the password field;
        // true blocks the send.
        if (UiUtil.showEmptyTransationPasswordDialog(
                mActivity,
                findViewById(R.id.transaction_password_edit_text)
            )
        ) {
            return true
        }
        return false
    }

    private fun transactionPasswordVerify() {
        showProgressDialog()
        // The password is read as plain text from the field at click time.
        PostAPI.getInstance().transactionPasswordVerify(findViewById<EditText>(R.id.transaction_password_edit_text).text.toString(), object : ApiCallback(mActivity, APItype.transactionPasswordVerify) {
            override fun onValidResponse(response: Any?) {
                // REQUEST_QR_SCANNER must match the request code checked in onActivityResult, or
                // the scan result is dropped.
                startActivityForResult(
                    ScanQRActivity.newIntent(mActivity,ScanQRActivity.ScanQRMode.MAIN), RequestCodeUtil.REQUEST_QR_SCANNER)
            }
        })
    }

}
