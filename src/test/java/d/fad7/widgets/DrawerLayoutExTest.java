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
    private boolean disallowed;

    @Test
    public void aRegisteredViewKeepsItsGestureWhileADrawerIsOpen() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed |= disallow;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        DrawerLayoutEx layout = new DrawerLayoutEx(context);
        layout.addView(new View(context), new DrawerLayout.LayoutParams(-1, -1));
        View drawer = new View(context);
        layout.addView(drawer, new DrawerLayout.LayoutParams(100, -1, Gravity.START));
        parent.addView(layout);
        int size = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        layout.measure(size, size);
        layout.layout(0, 0, 400, 400);
        layout.addSubScrollableViews(drawer);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);

        layout.onInterceptTouchEvent(down);
        assertFalse(disallowed);
        layout.openDrawer(Gravity.START, false);
        layout.onInterceptTouchEvent(down);
        assertTrue(disallowed);
    }
}
