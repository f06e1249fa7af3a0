/*
 * An image view that keeps a checked flag and exposes it as the android state_checked drawable
 * state, so state-list backgrounds and images switch with it. Clicks flip the flag before the
 * normal click handling runs. setChecked refreshes the drawable state only when the value actually
 * changes.
 */
package net.soldevel.CustomViews

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import net.soldevel.R

/**
 * 可勾选的ImageView；useDefaultCheckBackground()会将UnChecked状态的背景设为R.drawable.order_btn_select_0，Checked状态设为R.drawable.order_btn_select_1。
 */
class CheckableImageView(context: Context, attrs: AttributeSet?
) : AppCompatImageView(context, attrs), Checkable
{
    companion object
    {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
    init
    {
        // Makes the view receive taps, so performClick, and with it toggle, runs without any extra
        // setup.
        isClickable = true
    }
    // Source of truth for isChecked. It starts unchecked.
    private var mChecked = false
    override fun onCreateDrawableState(extraSpace: Int): IntArray
    {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked)
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        return drawableState
    }
    override fun toggle()
    {
        isChecked = !mChecked
    }
    override fun isChecked(): Boolean
    {
        return mChecked
    }
    override fun setChecked(checked: Boolean)
    {
        if (mChecked == checked)
            return
        mChecked = checked
        // Causes onCreateDrawableState to run again, which adds or drops state_checked.
        refreshDrawableState()
    }
    override fun performClick(): Boolean
    {
        // toggle runs first so click listeners invoked by super already see the new state.
        toggle()
        return super.performClick()
    }
    fun useDefaultCheckBackground()
    {
        // The checked entry must be added before the empty state set. A StateListDrawable uses the
        // first matching entry, and an empty set matches every state.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(context, R.drawable.order_btn_select_1))
            addState(intArrayOf(), ContextCompat.getDrawable(context, R.drawable.order_btn_select_0))
        }
    }
}
