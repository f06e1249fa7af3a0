/*
 * Builds an advert pager with one empty ImageView per advert and fills those images in later
 * through a single shared listener. loadImage walks the list on a new thread from index 0, one
 * advert at a time. For each advert it takes the bitmap from the local file store, or else fetches
 * it and saves it, then passes it with its position to mUpdate. A failed fetch just moves on to
 * the next index.
 */
package net.soldevel.Helper

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import kotlin.jvm.JvmStatic

import net.soldevel.Adapter.AdvertViewPagerAdapter
import net.soldevel.Utils.ImageUtil
import net.soldevel.presenter.Callback.GenericCallback
import net.soldevel.presenter.entities.EventAdvert

object EventAdvertManager {

    /**
     * Only one listener is held, so setting a new one replaces the previous one.
     */
    private var mUpdate: ((Bitmap, Int) -> Unit)? = null

    @JvmStatic
    fun setUpdateListener(update: (Bitmap, Int) -> Unit) {
        mUpdate = update
    }

    /** Clears the listener only if it is still the given one, so another screen's stays. */
    @JvmStatic
    fun removeUpdateListener(update: (Bitmap, Int) -> Unit) {
        if (mUpdate === update) mUpdate = null
    }

    @JvmStatic
    fun createAdvertViewPagerAdapter(context: Context, eventAdvertList: List<EventAdvert>): AdvertViewPagerAdapter {
        val list = mutableListOf<ImageView>()

        val size = eventAdvertList.size
        if (size == 0) {
            return AdvertViewPagerAdapter(list)
        }

        // The images stay blank here; they are filled by position as loadImage reports each
        // bitmap.
        for (i in 0 until size) {
            list.add(ImageView(context))
        }

        return AdvertViewPagerAdapter(list)
    }

    @JvmStatic
    fun loadImage(eventAdvertList: List<EventAdvert>) {
        Thread { loadImage(eventAdvertList, 0) }.start()
    }

    private fun loadImage(eventAdverts: List<EventAdvert>?, position: Int) {
        // The next load starts only after the current one ends, on the cached, success or failure
        // path, so adverts load strictly in order; the chain stops after the last index.
        val loadNextImage = {
            val nextIndex = position + 1
            if (nextIndex < eventAdverts!!.size) {
                loadImage(eventAdverts, nextIndex)
            }
        }

        if (eventAdverts.isNullOrEmpty()) {
            return
        }
        val mResourceUploadID = eventAdverts[position].mResourceUploadID

        val mItemBitmap = ImageUtil.getResourceSystemFile(mResourceUploadID)
        // A cached bitmap is delivered on whichever thread is running this call.
        if (mItemBitmap != null) {
            mUpdate?.invoke(mItemBitmap, position)

            loadNextImage()
            return
        }

        ImageUtil.getResourceManagerSystem(mResourceUploadID, object : GenericCallback<Bitmap> {
            override fun onSuccess(response: Bitmap) {
                ImageUtil.saveResourceSystemFile(response, mResourceUploadID)
                mUpdate?.invoke(response, position)

                loadNextImage()
            }

            override fun onFailure() {
                loadNextImage()
            }
        })
    }
}
