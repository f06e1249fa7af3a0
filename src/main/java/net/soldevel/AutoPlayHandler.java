/*
 * Advances a CustomViewPager by one page every 5000 ms by reposting itself as a Runnable on its
 * own Handler. startAutoPlay clears any pending post before scheduling the first one, and
 * stopAutoPlay only clears pending posts.
 */
package net.soldevel;

import android.os.Handler;

import net.soldevel.CustomViews.CustomViewPager;

public class AutoPlayHandler extends Handler implements Runnable {
    private CustomViewPager customViewPager;

    public AutoPlayHandler(CustomViewPager customViewPager) {
        this.customViewPager = customViewPager;
    }

    @Override
    public void run() {
        customViewPager.setCurrentItem(customViewPager.getCurrentItem() + 1);
        postDelayed(this, 5000);
    }

    public void startAutoPlay() {
        removeCallbacks(this);
        postDelayed(this, 5000);
    }

    public void stopAutoPlay() {
        removeCallbacks(this);
    }
}
