/*
 * Toggles an EditText between masked and plain text and swaps a matching eye icon. setUi must be
 * called before the listener or resetUi have any effect. The listener and resetUi share
 * isShowPassword, which starts false (masked).
 */
package net.soldevel.Utils.manager

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import net.soldevel.R

class PasswordMaskManager() {
    private var isShowPassword = false

    private var mEditText: EditText? = null
    private var mImageView: ImageView? = null

    fun setUi(editText: EditText, imageView: ImageView){
        mEditText = editText
        mImageView = imageView
    }

    fun createOnClickListener():View.OnClickListener{
        return object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The branch uses the state before the toggle: while hidden, clearing the
                // transformation shows plain text, and the flag flips afterwards.
                mEditText?.transformationMethod = if(isShowPassword) PasswordTransformationMethod() else null
                mImageView?.setImageResource(if(isShowPassword)R.drawable.all_btn_eyedisable_0 else R.drawable.all_btn_eye_0)
                isShowPassword = !isShowPassword
            }
        }
    }

    fun resetUi(){
        // Forces the masked state and icon, whatever the current toggle is.
        mEditText?.transformationMethod = PasswordTransformationMethod()
        mImageView?.setImageResource(R.drawable.all_btn_eyedisable_0)
        isShowPassword = false
    }
}
