/*
 * Lists member levels in cell_member_level_item rows. Each row shows a level name on a rounded
 * badge and that level's rule text, read through the nested MemberLevelContentInfo interface. The
 * badge background is rebuilt with DrawableUtil whenever a row is bound.
 */
package net.soldevel.Adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R
import net.soldevel.Utils.DrawableUtil

class MemberLevelContentAdapter(data: List<MemberLevelContentInfo>) :
    BaseRecyclerViewAdapter<MemberLevelContentAdapter.MemberLevelContentInfo, MemberLevelContentAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cell_member_level_item, viewGroup,
                false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<MemberLevelContentInfo>(itemView) {
        private val mTitleMemberLevel: TextView = itemView
            .findViewById<TextView>(R.id.title_member_level)
        private val mConditionContent: TextView = itemView
            .findViewById<TextView>(R.id.condition_content)

        override fun onBindViewHolder(data: MemberLevelContentInfo) {
            // createRound is called again on every bind with the same settings, a 5 dp corner
            // radius and the cell_exchange_item_vip_status colour resource, so every level's badge
            // looks alike whatever its name.
            mTitleMemberLevel.background = DrawableUtil
                .createRound(DrawableUtil.Builder().setRoundRadiusDp(5).setBackgroundColor(R.color.cell_exchange_item_vip_status)) as Drawable?
            mTitleMemberLevel.text = data.getMemberLevelName()
            // A null rule from the implementer leaves the condition text empty.
            mConditionContent.text = data.getMemberLevelRule()
        }

    }

    /**
     * Row contract; both getters may return null and are read on every bind.
     */
    interface MemberLevelContentInfo {
        fun getMemberLevelName(): String?

        fun getMemberLevelRule(): String?
    }
}
