/*
 * A TextView that shows the upper-cased title of an attached ViewPager's current page and fades
 * its text colour during swipes. setViewPager moves a single page-change listener to the new pager
 * and shows the current page at once. Every scroll or selection event goes through updatePage,
 * which sets the alpha and the title from the position and offset.
 */
package d.fad7.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

public final class ViewPagerTitleIndicator extends TextView {

  private ViewPager pager;
  /**
   * -1 matches no computed alpha, so the first update always sets the colour.
   */
  private int lastAlpha = -1;

  public ViewPagerTitleIndicator(Context context) {
    super(context);
    init(null);
  }

  public ViewPagerTitleIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  public ViewPagerTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(attrs);
  }

  private final void init(AttributeSet attrs) {

  }

  private final PagerOnPageChangeListener pagerOnPageChangeListener = new PagerOnPageChangeListener();

  public void setViewPager(ViewPager pager) {
    if (this.pager != null) {
      this.pager.removeOnPageChangeListener(pagerOnPageChangeListener);
    }
    this.pager = pager;
    if (pager == null) {
      return;
    }
    pager.addOnPageChangeListener(pagerOnPageChangeListener);
    pagerOnPageChangeListener.updatePage(pager.getCurrentItem(), 0);
  }

  private final class PagerOnPageChangeListener
      extends ViewPager.SimpleOnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      super.onPageScrolled(position, positionOffset, positionOffsetPixels);
      updatePage(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
      super.onPageSelected(position);
      updatePage(position, 0);
    }

    private void updatePage(int position, float positionOffset) {
      // A negative position, no pager, no adapter or a position past the adapter's count leaves
      // the text and colour as they are.
      if (position < 0 || pager == null) {
        return;
      }
      PagerAdapter adapter = pager.getAdapter();
      if (adapter == null || position >= adapter.getCount()) {
        return;
      }
      final int alpha;
      // Alpha falls from 255 to 0 over the first half of a swipe and rises back over the second:
      // offset 0.25 gives round(127.5) = 128, 0.5 gives 0 and 0.75 gives 128.
      if (positionOffset <= 0.5f) {
        alpha = Math.round(255 * (1 - (positionOffset / 0.5f)));
      } else {
        alpha = Math.round(255 * (((positionOffset - 0.5f) / 0.5f)));
      }
      // Skips the colour when the alpha is unchanged; the title is still updated, so a jump
      // without scrolling shows the new page's title.
      if(lastAlpha != alpha){
        lastAlpha = alpha;
        // Only the alpha of the current colour is replaced; its red, green and blue stay.
        final int c = getCurrentTextColor();
        setTextColor(Color.argb(alpha,
            Color.red(c),
            Color.green(c),
            Color.blue(c)));
      }
      if(adapter != null) {
        // Rounding switches the title at the half-way point, where the alpha is 0: position 1 with
        // offset 0.4 shows page 1's title and with 0.6 shows page 2's; a null title clears the
        // text.
        final CharSequence cs = adapter.getPageTitle(Math.round(position + positionOffset));
        final String title = cs != null ? cs.toString().toUpperCase(Locale.getDefault()) : null;
        setText(title);
      }
    }
  }
}
