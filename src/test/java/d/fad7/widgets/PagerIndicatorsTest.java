/*
 * Measures and reads two ViewPager indicators bound to pagers made by pager(), whose pages are
 * bare views named by the titles given. The dot indicator's size is checked in pixels at density
 * 1. The title indicator should show the current title in upper case at full opacity. The dot
 * indicator should ask for a new layout when its pager gets an adapter and when it is bound to
 * another pager.
 */
package d.fad7.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerIndicatorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each page is a bare View added to the container, and the page count and titles come from the
     * varargs.
     */
    private ViewPager pager(String... titles) {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(context);
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The objects standing for pages are the views themselves.
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        return pager;
    }

    @Test
    public void dotIndicatorTakesOneDotPerPage() {
        ViewPagerIndicator indicator = new ViewPagerIndicator(context);
        // An UNSPECIFIED spec lets the indicator report its natural size.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        indicator.setViewPager(pager("a", "b", "c"));
        // Width: 3 dots of 8 px diameter make 24, and 2 gaps of 8 make 16, for 40 in all.
        indicator.measure(unspecified, unspecified);
        // 3 dots of radius 4dp with 8dp between them, at density 1.
        assertEquals(3 * 8 + 2 * 8, indicator.getMeasuredWidth());
        // The height is a single dot's diameter, 2 × 4 = 8.
        assertEquals(8, indicator.getMeasuredHeight());
    }

    @Test
    public void titleIndicatorShowsTheCurrentTitleInUpperCase() {
        ViewPagerTitleIndicator title = new ViewPagerTitleIndicator(context);
        // Opaque black is set here so that the last check can show the color is still fully opaque
        // after the page changes.
        title.setTextColor(Color.BLACK);
        ViewPager pager = pager("one", "two");
        title.setViewPager(pager);
        assertEquals("ONE", title.getText().toString());
        // false skips smooth scrolling, so the page changes at once.
        pager.setCurrentItem(1, false);
        assertEquals("TWO", title.getText().toString());
        assertEquals(255, Color.alpha(title.getCurrentTextColor()));
    }

    @Test
    public void dotIndicatorIsMeasuredAgainOnceItGetsPages() {
        ViewPagerIndicator indicator = new ViewPagerIndicator(context);
        ViewPager pager = new ViewPager(context);
        indicator.setViewPager(pager);
        // A spec of 0 is UNSPECIFIED with size 0. The layout call clears the pending request, so
        // any later request must be a new one.
        indicator.measure(0, 0);
        indicator.layout(0, 0, 0, 0);
        // Gives the already bound pager an adapter taken from another pager, which should make the
        // indicator request layout.
        pager.setAdapter(pager("a", "b").getAdapter());
        assertTrue(indicator.isLayoutRequested());

        indicator.layout(0, 0, 0, 0);
        // Binding to a different pager with another page count also requests layout.
        indicator.setViewPager(pager("a"));
        assertTrue(indicator.isLayoutRequested());
    }
}
