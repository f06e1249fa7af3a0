/*
 * Renders a customer-service chat in a RecyclerView: getItemViewType reports each item's
 * messageType ordinal, and onCreateViewHolderHook maps that ordinal back to a holder class and
 * layout. The holders form an inheritance chain. ViewHolder sets the sender name and time,
 * TextViewHolder or ImageViewHolder adds the body or picture, and the Self and Other subclasses
 * add an avatar. Each override calls super first, so the shared fields are filled before its own.
 * Tapping an image puts its base64 data in GlobalVars and opens SourceImageActivity.
 */
package net.soldevel.Adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.CustomViews.CircleImageView
import net.soldevel.Helper.CustomerServiceFactory
import net.soldevel.R
import net.soldevel.Utils.ConvertUtil
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.DrawableUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.activities.SourceImageActivity

class CustomerServiceAdapter(data: MutableList<CustomerServiceFactory.CustomerType>) : BaseRecyclerViewAdapter<CustomerServiceFactory.CustomerType, BaseViewHolder<CustomerServiceFactory.CustomerType>>(data) {
    /**
     * The value i is the ordinal from getItemViewType, so both sides must use the same MessageType
     * enum. A type with no branch here falls to the plain ViewHolder, which shows only the name
     * and the time.
     */
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, i: Int): BaseViewHolder<CustomerServiceFactory.CustomerType> =
            if (i == CustomerServiceFactory.MessageType.SYSTEM.ordinal) {
                SystemViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_system))
            } else if (i == CustomerServiceFactory.MessageType.SELF_TEXT.ordinal) {
                SelfTextViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_self_message))
            } else if (i == CustomerServiceFactory.MessageType.OTHER_TEXT.ordinal) {
                OtherTextViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_other_message))
            } else if (i == CustomerServiceFactory.MessageType.OTHER_IMAGE.ordinal) {
                OtherImageViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_other_image))
            } else if (i == CustomerServiceFactory.MessageType.SELF_IMAGE.ordinal) {
                SelfImageViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_self_image))
            }else if (i == CustomerServiceFactory.MessageType.SELF_VIDEO.ordinal) {
                // SELF_VIDEO reuses the self text layout, because SelfVideoViewHolder is a text
                // holder whose body is replaced with a fixed string.
                SelfVideoViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_self_message))
            } else {
                ViewHolder(this.createView(viewGroup, R.layout.cell_customer_service_self_message))
            }

    /**
     * For example, an item of type SELF_IMAGE returns SELF_IMAGE.ordinal, which
     * onCreateViewHolderHook matches to SelfImageViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].messageType.ordinal
    }

    /**
     * Base holder for every cell except system notices. It casts each item to CustomerTypeMessage,
     * so the items of its subclasses, image items included, must be of that type. The layout must
     * also contain the name and time TextViews.
     */
    open class ViewHolder(itemView: View) : BaseViewHolder<CustomerServiceFactory.CustomerType>(itemView) {
        private val mNameTextView: TextView = itemView.findViewById(R.id.cell_customer_service_name_text_view)
        private val mTimeTextView: TextView = itemView.findViewById(R.id.cell_customer_service_time_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            val message = data as CustomerServiceFactory.CustomerTypeMessage
            mNameTextView.text = message.senderName
            mTimeTextView.text = DateFormatterUtil.getFormatterDate(message.createDate, DateFormatterUtil.Formatter.TIME)
        }

        /**
         * The three self types differ from the else branch only by lacking setBackgroundColor.
         * Self bubbles are therefore outlined in R.color.main, while every other type, avatar
         * placeholders included, is filled with it. All of them use a 22dp radius and a stroke
         * width of 2.
         */
        protected fun setBackground(view: View, messageType: CustomerServiceFactory.MessageType) {
            val drawable = when (messageType) {
                CustomerServiceFactory.MessageType.SELF_TEXT -> {
                    DrawableUtil.createRound(DrawableUtil.Builder().setBorderColor(R.color.main).setRoundRadiusDp(22).setStrokeWidth(2))
                }
                CustomerServiceFactory.MessageType.SELF_IMAGE -> {
                    DrawableUtil.createRound(DrawableUtil.Builder().setBorderColor(R.color.main).setRoundRadiusDp(22).setStrokeWidth(2))
                }
                CustomerServiceFactory.MessageType.SELF_VIDEO -> {
                    DrawableUtil.createRound(DrawableUtil.Builder().setBorderColor(R.color.main).setRoundRadiusDp(22).setStrokeWidth(2))
                }
                else -> {
                    DrawableUtil.createRound(DrawableUtil.Builder().setBorderColor(R.color.main).setBackgroundColor(R.color.main).setRoundRadiusDp(22).setStrokeWidth(2))
                }
            }
            // A new drawable is built on each call, so each bind replaces whatever background a
            // recycled view carried.
            view.background = drawable
        }
    }

    /**
     * System notices show only the body, with no name, time or avatar, because this holder does
     * not extend ViewHolder.
     */
    class SystemViewHolder(itemView: View) : BaseViewHolder<CustomerServiceFactory.CustomerType>(itemView) {
        private val mMessageTextView: TextView = itemView.findViewById(R.id.cell_customer_service_system_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            val message = data as CustomerServiceFactory.CustomerTypeMessage
            mMessageTextView.text = message.body
        }
    }

    open class TextViewHolder(itemView: View) : ViewHolder(itemView) {
        protected val mMessageTextView: TextView = itemView.findViewById(R.id.cell_customer_service_message_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            val message = data as CustomerServiceFactory.CustomerTypeMessage
            // The actionType is compared through its string form. HTML bodies clear the auto-link
            // mask before the text is set, so auto-linking does not replace the HTML's own link
            // spans, and LinkMovementMethod makes those links clickable. Plain bodies get web URLs
            // auto-linked instead.
            if (message.actionType.toString() == "HTML_MSG") {
                mMessageTextView.setAutoLinkMask(0)
                mMessageTextView.text = htmlMsgFormat(message.body)
                mMessageTextView.movementMethod = LinkMovementMethod.getInstance()
            } else {
                mMessageTextView.setAutoLinkMask(Linkify.WEB_URLS)
                mMessageTextView.text = message.body
            }
            val messageType = message.messageType
            setBackground(mMessageTextView, messageType)
        }

        /**
         * API 24 and above use the overload that takes flags, in legacy mode. Older versions fall
         * back to the single-argument form.
         */
        @SuppressLint("ObsoleteSdkInt")
        private fun htmlMsgFormat(dataBody: String) =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(dataBody, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(dataBody)
                }

    }

    open class SelfTextViewHolder(itemView: View) : TextViewHolder(itemView) {
        private val mAvatar: TextView = itemView.findViewById(R.id.cell_customer_service_avatar_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            // The avatar shows the first character of senderName, so "Support" gives "S". The name
            // must not be empty, because substring(0, 1) throws StringIndexOutOfBoundsException on
            // an empty string.
            mAvatar.text = data.senderName.substring(0, 1)
        }
    }

    class SelfVideoViewHolder(itemView: View) : SelfTextViewHolder(itemView) {
        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            // The super call first fills in the avatar, name, time and bubble. The body is then
            // overwritten with a fixed string, so the item's own body text never shows.
            super.onBindViewHolder(data)
            mMessageTextView.text = ResourceUtil.getString(R.string.video_upload_completed)
        }
    }

    class OtherTextViewHolder(itemView: View) : TextViewHolder(itemView) {
        private val mAvatar: CircleImageView = itemView.findViewById(R.id.cell_customer_service_avatar_image_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            // With no bitmap, the avatar becomes a filled main-colour circle with no image. With a
            // bitmap, the background is cleared so only the bitmap shows. Both branches set both
            // properties, so a recycled row does not keep the previous sender's avatar.
            if (data.avatarBitmap == null) {
                setBackground(mAvatar, data.messageType)
                mAvatar.setImageBitmap(null)
            } else {
                mAvatar.background = null
                mAvatar.setImageBitmap(data.avatarBitmap)
            }
        }
    }

    open class ImageViewHolder(itemView: View) : ViewHolder(itemView) {
        private val mImageView: ImageView = itemView.findViewById(R.id.cell_customer_service_image_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            val image = data as CustomerServiceFactory.CustomerTypeImage
            // The base64 string is converted to a bitmap again on every bind.
            mImageView.setImageBitmap(ConvertUtil.toBitmap(image.base64Image))
            val messageType = image.messageType
            setBackground(mImageView, messageType)
            // A new listener is set on each bind, so it always refers to the current item. The
            // base64 string is stored in GlobalVars before the activity starts, so it is already
            // in place when SourceImageActivity opens.
            setOnClickListener(object : BaseRecyclerViewAdapter.OnClickListener {
                override fun onClick(position: Int) {
                    GlobalVars.setTempBase64Image((data as CustomerServiceFactory.CustomerTypeImage).base64Image)
                    itemView.context.startActivity(Intent(itemView.context, SourceImageActivity::class.java))
                }
            })
        }
    }

    class OtherImageViewHolder(itemView: View) : ImageViewHolder(itemView) {
        private val mAvatar: CircleImageView = itemView.findViewById(R.id.cell_customer_service_avatar_image_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            // This follows the same rule as OtherTextViewHolder: the placeholder circle is shown
            // only when there is no avatar bitmap, and both properties are reset on every bind.
            if (data.avatarBitmap == null) {
                setBackground(mAvatar, data.messageType)
                mAvatar.setImageBitmap(null)
            } else {
                mAvatar.background = null
                mAvatar.setImageBitmap(data.avatarBitmap)
            }
        }
    }

    class SelfImageViewHolder(itemView: View) : ImageViewHolder(itemView) {
        private val mAvatar: TextView = itemView.findViewById(R.id.cell_customer_service_avatar_text_view)

        override fun onBindViewHolder(data: CustomerServiceFactory.CustomerType) {
            super.onBindViewHolder(data)
            // As in SelfTextViewHolder, this needs a non-empty senderName, because only its first
            // character is shown.
            mAvatar.text = data.senderName.substring(0, 1)
        }
    }
}
