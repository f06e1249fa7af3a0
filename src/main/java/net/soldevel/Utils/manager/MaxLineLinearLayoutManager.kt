/*
 * Caps a RecyclerView's size at mMaxLine items along its orientation. When the item count goes
 * over the cap, automatic measuring is switched off, and onMeasure sizes the view from the first
 * item alone. With fewer items it behaves like a normal LinearLayoutManager.
 */
package net.soldevel.Utils.manager

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MaxLineLinearLayoutManager(context: Context, private var mMaxLine: Int) :
    LinearLayoutManager(context) {

    constructor(context: Context, orientation: Int, reverseLayout: Boolean, maxLine: Int)
            : this(context, maxLine) {
        setOrientation(orientation)
        setReverseLayout(reverseLayout)
    }

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        val count = itemCount
        // Only the first child is measured, so the result is exact only when every item has that
        // item's decorated size. Example: vertical, child height 40, mMaxLine 3 gives height 120.
        if (count > mMaxLine && count != 0) {
            var maxChildWidth = -1
            var maxChildHeight = -1
            val childView = recycler.getViewForPosition(0)
            // The view is added briefly so it can be measured with its decorations and margins,
            // then recycled so it is not left in the layout.
            addView(childView)
            measureChildWithMargins(childView, 0, 0)
            val childWidth = getDecoratedMeasuredWidth(childView)
            val childHeight = getDecoratedMeasuredHeight(childView)
            maxChildWidth = maxChildWidth.coerceAtLeast(childWidth)
            maxChildHeight = maxChildHeight.coerceAtLeast(childHeight)
            removeAndRecycleView(childView, recycler)
            val widthMode = View.MeasureSpec.getMode(widthSpec)
            val heightMode = View.MeasureSpec.getMode(heightSpec)
            if (orientation == HORIZONTAL) {
                // On the cross axis an EXACTLY spec wins over the child's size; otherwise the
                // first child's size is used.
                if (heightMode == View.MeasureSpec.EXACTLY) {
                    maxChildHeight = View.MeasureSpec.getSize(heightSpec)
                }
                val totalWidth = maxChildWidth * mMaxLine
                setMeasuredDimension(totalWidth, maxChildHeight)
            } else {
                if (widthMode == View.MeasureSpec.EXACTLY) {
                    maxChildWidth = View.MeasureSpec.getSize(widthSpec)
                }
                val totalHeight = maxChildHeight * mMaxLine
                setMeasuredDimension(maxChildWidth, totalHeight)
            }
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec)
        }
    }

    override fun isAutoMeasureEnabled(): Boolean {
        val count = itemCount
        // Returning false above the cap is what makes RecyclerView call the custom onMeasure
        // instead of auto-measuring.
        return if (count <= mMaxLine) {
            super.isAutoMeasureEnabled()
        } else {
            false
        }
    }
}
