/*
 * Lists coupon mall categories: the adapter inflates cell_coupon_mall_category_item for each row,
 * and its ViewHolder copies the icon bitmap and the category name from each CouponCategoryInfo
 * into that cell.
 */
package net.soldevel.Adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.R

class CouponCategoryAdapter(data: MutableList<CouponCategoryInfo>) : BaseRecyclerViewAdapter<CouponCategoryAdapter.CouponCategoryInfo, CouponCategoryAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, i: Int) =
            ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_coupon_mall_category_item, viewGroup, false))

    class ViewHolder(itemView: View) : BaseViewHolder<CouponCategoryInfo>(itemView) {
        private val mImageView = itemView.findViewById<ImageView>(R.id.mall_imageView)
        private val mCategoryName = itemView.findViewById<TextView>(R.id.mall_category_name)

        override fun onBindViewHolder(data: CouponCategoryInfo) {
            mImageView.setImageBitmap(data.getIcon())
            mCategoryName.text = data.getCategoryName()
        }
    }

    /**
     * Rows are supplied through this interface rather than as a concrete class. getIcon is typed
     * as a non-null Bitmap, and each bind asks for the icon again instead of keeping it in the
     * holder.
     */
    interface CouponCategoryInfo {
        fun getIcon(): Bitmap
        fun getCategoryName(): String
    }
}
