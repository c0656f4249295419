/*
 * ViewPager whose horizontal paging can be locked. While the lock is on, onInterceptTouchEvent
 * returns false so the pager does not take swipes. The listener also jumps back to the last
 * recorded page on every scroll report. The page is recorded in onPageSelected only when
 * isScrolling() returns false.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerEx extends ViewPager {

    private boolean horizontalScrollEnabled = true;

    private final OnPageChangeListener onPageChangeListener = new d.view_pager.SimpleOnPageChangeListener() {
        int selectedPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            PagerAdapter adapter = getAdapter();
            // The bound check skips the jump when the recorded page no longer exists, for example
            // page 4 after the adapter shrinks to 3 pages.
            if (!ViewPagerEx.this.horizontalScrollEnabled && adapter != null
                    && this.selectedPage < adapter.getCount()) {
                // false moves without animation.
                ViewPagerEx.this.setCurrentItem(this.selectedPage, false);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (!isScrolling()) {
                this.selectedPage = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    public ViewPagerEx(Context context) {
        super(context);
        init();
    }

    public ViewPagerEx(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Both constructors call init, so the listener is registered once per instance.
     */
    private final void init() {
        addOnPageChangeListener(this.onPageChangeListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return (horizontalScrollEnabled)
                ? super.onInterceptTouchEvent(motionEvent)
                : false;
    }

    public void setHorizontalScrollEnabled(boolean horizontalScrollEnabled) {
        // The flag is only stored; turning the lock on or off does not move the current page.
        if (this.horizontalScrollEnabled != horizontalScrollEnabled) {
            this.horizontalScrollEnabled = horizontalScrollEnabled;
        }
    }

}
