/*
 * Scroller whose scrolls always last mDuration milliseconds, which is 5000 unless setDuration
 * changes it. actToViewPager installs it into a ViewPager so page changes use that timing.
 */
package net.soldevel;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class FixedSpeedScroller extends Scroller {

    public int mDuration = 5000;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {

        startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {

        // The passed duration is ignored; a ViewPager asking for 300 ms still gets mDuration.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    public void setDuration(int duration){
        mDuration = duration;
    }

    public void actToViewPager(ViewPager viewPager){

        try {
            // Reflection replaces ViewPager's private mScroller field with this instance. On any
            // failure the stack trace is printed and the pager keeps its own scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            scrollerField.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
