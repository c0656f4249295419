/*
 * Checks that DrawerLayoutEx asks its parent not to intercept touches when a gesture starts while
 * a drawer is open and a sub-scrollable view is registered. Each test builds a 400 by 400 layout
 * with full-size content and a 100-pixel start drawer, inside a parent that records in disallowed
 * whether any disallow request was true. The second test opens the drawer before the first layout,
 * as a restored state would, then closes it, and checks that the next open is still tracked.
 */
package d.fad7.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutExTest {
    /**
     * JUnit makes a new instance per test, so this starts false in each test and only ever turns
     * true.
     */
    private boolean disallowed;

    /** A laid out 400 by 400 layout with a registered start drawer, in a parent that notes a disallow. */
    private DrawerLayoutEx laidOut(boolean openBeforeLayout) {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                // The OR keeps an earlier true even if a later false request follows.
                disallowed |= disallow;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        DrawerLayoutEx layout = new DrawerLayoutEx(context);
        // -1 is MATCH_PARENT, so the content fills the layout.
        layout.addView(new View(context), new DrawerLayout.LayoutParams(-1, -1));
        View drawer = new View(context);
        layout.addView(drawer, new DrawerLayout.LayoutParams(100, -1, Gravity.START));
        parent.addView(layout);
        // Opened before the first layout, as a restored state opens it, no open event is sent.
        if (openBeforeLayout) layout.openDrawer(Gravity.START, false);
        int size = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        layout.measure(size, size);
        layout.layout(0, 0, 400, 400);
        // The drawer is registered after layout, once it has its bounds.
        layout.addSubScrollableViews(drawer);
        return layout;
    }

    @Test
    public void aRegisteredViewKeepsItsGestureWhileADrawerIsOpen() {
        DrawerLayoutEx layout = laidOut(false);
        // The point (50, 50) lies inside the 100-pixel start drawer once it is open.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);

        // With the drawer closed, a down event must not make the layout ask the parent to stop
        // intercepting.
        layout.onInterceptTouchEvent(down);
        assertFalse(disallowed);
        layout.openDrawer(Gravity.START, false);
        layout.onInterceptTouchEvent(down);
        assertTrue(disallowed);
    }

    @Test
    public void aDrawerRestoredOpenThenClosedLeavesTheNextOpenCounted() {
        DrawerLayoutEx layout = laidOut(true);
        // Closed without animation, straight after the open that sent no event.
        layout.closeDrawer(Gravity.START, false);

        layout.openDrawer(Gravity.START, false);
        // The disallow request has to come here as well, so the restore-and-close sequence must
        // not leave the open state stale.
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertTrue(disallowed);
    }
}
