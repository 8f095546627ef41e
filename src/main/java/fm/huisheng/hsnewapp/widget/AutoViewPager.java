/*
 * A Runnable posted on the view's own queue moves the pager one page forward and then reposts
 * itself every mInterval ms while mAutoScroll is set. startAutoScroll sets the flag and restarts
 * this chain, and detaching from the window clears the flag and removes the pending post. At
 * construction the pager's private Scroller is swapped by reflection for one that multiplies each
 * scroll's duration by mScrollDurationFactor. The factor is read when each scroll starts, so a
 * later setScrollDurationFactor call applies to the next page change.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

import fm.huisheng.hsnewapp.util.MyLog;

/**
 * A ViewPager that moves to the next page every interval and back to the first after the last.
 * Page scrolls take the pager's usual duration times the scroll duration factor. It stops when it
 * leaves the window.
 */
public class AutoViewPager extends ViewPager {

    private long mInterval = 1500;
    private double mScrollDurationFactor = 1.0;
    private boolean mAutoScroll = false;

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when the flag was cleared stops here without
            // reposting, which ends the chain.
            if (!mAutoScroll) {
                return;
            }
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                // The modulo wraps around, for example with 4 pages the step from index 3 goes to
                // (3+1)%4 = 0.
                setCurrentItem((getCurrentItem() + 1) % count, true);
            }
            // The runnable reposts even with 0 or 1 pages, so paging begins by itself once an
            // adapter with more pages is set.
            postDelayed(this, mInterval);
        }
    };

    public AutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDurationScroller();
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setScrollDurationFactor(double scrollDurationFactor) {
        mScrollDurationFactor = scrollDurationFactor;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Removing any pending run first keeps a repeated start from running two chains, which
        // would page twice per interval.
        removeCallbacks(mNextPage);
        postDelayed(mNextPage, mInterval);
    }

    private void stopAutoScroll() {
        mAutoScroll = false;
        removeCallbacks(mNextPage);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    /** ViewPager keeps its Scroller private; it is replaced by one that scales the duration. */
    private void setDurationScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), (Interpolator) interpolator.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // The factor is read when each scroll starts, for example a 600 ms scroll with
                    // factor 2.5 lasts (int) 1500.0 = 1500 ms.
                    super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollDurationFactor));
                }
            });
        } catch (Exception e) {
            // If either field cannot be found or set, the pager keeps its own Scroller and the
            // duration factor has no effect.
            MyLog.d("AutoViewPager: scroll duration stays the pager's own: " + e);
        }
    }
}
