/*
 * Pages through a list of ImageViews supplied by the caller. instantiateItem adds the list's own
 * view to the container and returns that same view as the page object, and destroyItem removes it
 * again. setData later puts a bitmap into one page's view in place.
 */
package net.soldevel.Adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class AdvertViewPagerAdapter extends PagerAdapter {

    private List<ImageView> mData;

    public AdvertViewPagerAdapter(List<ImageView> local_images) {
        this.mData = local_images;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Comparing by identity works because instantiateItem returns the page's view itself as
        // its key object.
        return o == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mData.get(position));
        return mData.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setData(Bitmap response, int position) {
        // position must be a valid index into the list; notifyDataSetChanged asks the pager to
        // refresh after the image changes.
        this.mData.get(position).setImageBitmap(response);
        notifyDataSetChanged();
    }
}
