/*
 * Lists MyMessage items in cell_my_message rows, showing the creation time, the subject and an
 * unread marker. The constructor accepts a nullable list and passes it on to the base adapter
 * unchanged.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.presenter.entities.MyMessage

class MyMessageAdapter(data: List<MyMessage>?) :
    BaseRecyclerViewAdapter<MyMessage, MyMessageAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater
            .from(viewGroup.context)
            .inflate(R.layout.cell_my_message,
                viewGroup, false))
    }

    class ViewHolder(itemView: View) : BaseViewHolder<MyMessage>(itemView) {
        /**
         * This holder caches no views; it looks them up with findViewById on every bind.
         */
        override fun onBindViewHolder(data: MyMessage) {
            // createDate is formatted with the DATE_TIME_SLASH pattern before display.
            itemView.findViewById<TextView>(R.id.cell_my_message_time).text = DateFormatterUtil.getFormatterDate(
                data.createDate,
                DateFormatterUtil.Formatter.DATE_TIME_SLASH)
            itemView.findViewById<TextView>(R.id.cell_my_message_title).text = data.subject
            // The marker is visible only while readStatus is false. GONE removes it from the
            // layout once the message has been read.
            itemView.findViewById<View>(R.id.cell_mark)
                .visibility = if (data.readStatus) View.GONE else View.VISIBLE
        }

    }
}
