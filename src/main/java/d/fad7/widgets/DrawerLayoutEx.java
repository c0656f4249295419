/*
 * A DrawerLayout that counts open drawers through a listener attached in every constructor. While
 * any drawer is open, it checks touch points against the views registered with
 * addSubScrollableViews. When a touch lands inside one of them, it requests that interception be
 * disallowed before handing the event to DrawerLayout, so those views can keep their own scrolling
 * gestures.
 */
package d.fad7.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class DrawerLayoutEx extends DrawerLayout {
  /**
   * Counts open drawers: open adds one and close takes one, so more than zero means at least one
   * drawer is open. A drawer restored open sends no open event, so a close never takes it below
   * zero.
   */
  private final        AtomicInteger  drawerOpenedCount = new AtomicInteger(0);
  private final        DrawerListener drawerListener    = new SimpleDrawerListener() {
    @Override
    public void onDrawerOpened(View drawerView) {
      super.onDrawerOpened(drawerView);
      drawerOpenedCount.incrementAndGet();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);
      if (drawerOpenedCount.get() > 0) drawerOpenedCount.decrementAndGet();
    }
  };
  private              Set<View>      subScrollableViews;

  public DrawerLayoutEx(Context context) {
    super(context);
    init();
  }

  public DrawerLayoutEx(Context context,
                        AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DrawerLayoutEx(Context context,
                        AttributeSet attrs,
                        int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    addDrawerListener(drawerListener);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Only touches made while a drawer is open and at least one view is registered are checked,
    // and the first view whose hit rect holds the point ends the search. getHitRect is in each
    // view's parent coordinates and the event is in this layout's, so the check lines up for
    // direct children.
    if (drawerOpenedCount.get() > 0) {
      if (subScrollableViews != null && !subScrollableViews.isEmpty()) {
        Rect rect = new Rect();
        for (View v : subScrollableViews) {
          v.getHitRect(rect);
          if (rect.contains((int)ev.getX(), (int)ev.getY())) {
            requestDisallowInterceptTouchEvent(true);
            break;
          }
        }
        return super.onInterceptTouchEvent(ev);
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  public void addSubScrollableViews(View... views) {
    // The set is created on first use; a HashSet keeps each view once, however often it is added.
    if(subScrollableViews == null){
      subScrollableViews = new HashSet<>();
    }
    for (View v : views) {
      subScrollableViews.add(v);
    }
  }
}
