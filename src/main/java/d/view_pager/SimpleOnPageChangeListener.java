package d.view_pager;

import androidx.viewpager.widget.ViewPager;

/**
 * A {@link ViewPager.OnPageChangeListener} that does nothing but tell whether the pager is between two pages.
 */
public class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private boolean scrolling;

    /**
     * Subclasses that override this call super: {@link #isScrolling()} is worked out here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is exactly 0 only when a page rests in place; any other value means two pages
        // show. Without this call, isScrolling stays false.
        scrolling = positionOffset != 0;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * @return whether the pager shows parts of two pages, as it does while it is dragged or settles
     */
    public boolean isScrolling() {
        return scrolling;
    }
}
