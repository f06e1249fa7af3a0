/*
 * Connects a click on a transaction-password control to a biometric prompt shown by the activity.
 * On success the stored encrypted password is decrypted into the field, then masked and locked. On
 * cancel the biometric option is switched off and the stored password is deleted.
 */
package net.soldevel.Utils.manager

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivity
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.SharedPreferencesManager
import net.soldevel.Utils.VariantAesCryptUtil
import net.soldevel.presenter.interfaces.SSWAuthCompletion

class BiometricsManager {
    fun createOnClickListener (mActivity: BaseActivity, transactionPasswordEditText: EditText, biometricView: TextView, imageView: ImageView) : View.OnClickListener {
        var click = View.OnClickListener {
            mActivity.showBiometricPrompt (object : SSWAuthCompletion {
                override fun onComplete() {
                    // 認証成功時
                    transactionPasswordEditText.setText(getTransactionPassword())
                    transactionPasswordEditText.transformationMethod = PasswordTransformationMethod()
                    // After a successful match the field is disabled and imageView is hidden, so
                    // the filled-in password cannot be edited on this screen.
                    transactionPasswordEditText.isEnabled = false
                    imageView.visibility = View.GONE
                }

                override fun onCancel() {
                    // キャンセル時
                    SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_TRANSACTION_PASSWORD_BIOMETRIC, false)
                    SharedPreferencesManager.getInstance().remove(SharedPreferencesManager.getInstance().KEY_TRANSACTION_PASSWORD)
                    // This runs after the two preference writes, so any stored setting that
                    // CheckUtil reads already shows the biometric option as disabled.
                    biometricView.visibility = if (CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity)) View.VISIBLE else View.GONE
                }

                override fun onError() {
                    // エラー発生時
                }
            })
        }
        return click
    }

    private fun getTransactionPassword(): String {
        val decrypted = VariantAesCryptUtil.transactionPasswordDecrypt(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_TRANSACTION_PASSWORD))
        // Each read stores the password again, re-encrypted by transactionPasswordEncrypt, and
        // this replaces the stored value before the plain text is returned.
        SharedPreferencesManager.getInstance().putString(SharedPreferencesManager.getInstance().KEY_TRANSACTION_PASSWORD, VariantAesCryptUtil.transactionPasswordEncrypt(decrypted))
        return decrypted
    }

}
