/*
 * Draws one circle per page of an attached ViewPager's adapter, in a row, with the current page
 * filled and the others outlined. setViewPager registers page-change and adapter-change listeners
 * that feed a fractional position into setSelectedPage, which stores it and redraws. While a swipe
 * is in progress, onDraw cross-fades the two neighbouring circles between fill and outline. With
 * no pager or no adapter the page count is zero, so nothing is drawn and the wrap-content size is
 * only the padding. Colours and sizes come from resources and are overridden by XML attributes.
 */
package d.fad7.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import d.fad7.R;
import d.res.Ru;

public final class ViewPagerIndicator extends View {

  private float circleRadius;
  private int borderColor;

  private int solidColor;

  private float borderSize;

  /**
   * Created lazily in onDraw and reset on each draw.
   */
  private Paint paint;

  private float dividerSize;

  /**
   * Fractional page position, such as 1.25 for a quarter of the way from page 1 to page 2; it
   * stays -1 until a pager is set, which matches no circle, so every circle is outlined.
   */
  private float selectedPage = -1;

  private ViewPager viewPager;

  private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageScrolled(
        int position,
        float positionOffset,
        int positionOffsetPixels) {
      super.onPageScrolled(position, positionOffset, positionOffsetPixels);
      // Adding the offset makes a swipe move the position continuously, e.g. position 1 with
      // offset 0.25 gives 1.25.
      setSelectedPage(position + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
      super.onPageSelected(position);
      // Snaps to the whole page once a page is chosen.
      setSelectedPage(position);
    }
  };

  private final ViewPager.OnAdapterChangeListener viewPagerOnAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
    @Override
    public void onAdapterChanged(
        ViewPager viewPager,
        PagerAdapter oldAdapter,
        PagerAdapter newAdapter) {
      // A new adapter can change the page count, so the position is checked again against it and
      // the size measured again.
      setSelectedPage(viewPager.getCurrentItem());
      requestLayout();
    }
  };

  public ViewPagerIndicator(Context context) {
    super(context);
    init(context, null);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    borderColor = Ru.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__border_color);
    solidColor = Ru.getColor(context, R.color.fad7_f5f48ccd__view_pager_indicator__solid_color);
    borderSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__border_size);
    circleRadius = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__radius);
    dividerSize = context.getResources().getDimension(R.dimen.fad7_f5f48ccd__view_pager_indicator__divider_size);
    // Without XML attributes the resource defaults above stay in place; otherwise each attribute
    // that is present overrides its default.
    if (attrs == null) {
      return;
    }
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__ViewPagerIndicator);
    borderColor = a.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_color, borderColor);
    solidColor = a.getColor(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__solid_color, solidColor);
    borderSize = a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__border_size,
        borderSize);
    circleRadius = a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_android_radius,
        circleRadius);
    dividerSize = a.getDimension(R.styleable.Fad7_f5f48ccd__ViewPagerIndicator_fad7_f5f48ccd__divider_size,
        dividerSize);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(measureWidth(widthMeasureSpec),
        measureHeight(heightMeasureSpec));
  }

  private int measureWidth(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    // EXACTLY takes the parent's size as is, AT_MOST caps the content width at the spec size, and
    // UNSPECIFIED takes the content width.
    if (specMode == MeasureSpec.EXACTLY) {
      return specSize;
    } else {
      int result = measureMinWidth();
      if (specMode == MeasureSpec.AT_MOST) {
        return Math.min(result, specSize);
      } else {
        return result;
      }
    }
  }

  private int measureMinWidth() {
    int paddingSize;
    // On API 17 and later the larger of left and start, and of right and end, is taken, so
    // relative padding counts as well as absolute padding.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      paddingSize = Math.max(getPaddingLeft(), getPaddingStart());
      paddingSize += Math.max(getPaddingRight(), getPaddingEnd());
    } else {
      paddingSize = getPaddingLeft();
      paddingSize += getPaddingRight();
    }
    int pageCount = getPageCount();
    if (pageCount > 0) {
      // Row width is the page diameters plus one divider between each pair: 3 pages, radius 4 and
      // divider 6 give 3*8 + 2*6 = 36, plus padding, truncated to int.
      return paddingSize +
          (int) ((pageCount * (circleRadius * 2) +
              (pageCount - 1) * dividerSize));
    } else {
      return paddingSize;
    }
  }

  private int measureHeight(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
      return specSize;
    } else {
      int result = measureMinHeight();
      if (specMode == MeasureSpec.AT_MOST) {
        return Math.min(result, specSize);
      } else {
        return result;
      }
    }
  }

  private int measureMinHeight() {
    int paddingSize = getPaddingTop();
    paddingSize += getPaddingBottom();
    // One diameter tall plus vertical padding, or padding only when there are no pages.
    return getPageCount() > 0 ? paddingSize + (int) (circleRadius * 2) : paddingSize;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final int pageCount = getPageCount();
    final float selectedPage = this.selectedPage;
    int paddingSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
        Math.max(getPaddingLeft(), getPaddingStart()) :
        getPaddingLeft();
    // x and y start at the centre of the first circle; each loop step moves x by one diameter plus
    // one divider.
    float x = paddingSize + circleRadius;
    float y = getPaddingTop() + circleRadius;
    if(paint == null) {
      paint = new TextPaint();
    }
    final Paint p = paint;

    // Reset clears the alpha and style left from the last circle; setColor below also sets alpha
    // from the colour, so setAlpha must come after it.
    p.reset();

    p.setAntiAlias(true);

    p.setStrokeWidth(borderSize);
    for (int i = 0; i < pageCount; i++) {
      final float epsilon;
      if (selectedPage == i) {
        p.setColor(solidColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, circleRadius, p);
      } else if ((epsilon = Math.abs(selectedPage - i)) < 1) {
        p.setColor(solidColor);
        p.setAlpha((int) ((1 - epsilon) * Color.alpha(solidColor)));
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, circleRadius, p);

        p.setColor(borderColor);
        p.setAlpha((int) (epsilon * Color.alpha(borderColor)));
        p.setStyle(Paint.Style.STROKE);
        // The ring radius shrinks by borderSize so the stroke stays inside the circle's bounds.
        canvas.drawCircle(x, y, circleRadius - borderSize, p);
      } else {
        p.setColor(borderColor);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, circleRadius - borderSize, p);
      }
      x += (2 * circleRadius) + dividerSize;
    }

  }

  private int getPageCount() {
    if (viewPager == null) {
      return 0;
    }
    final PagerAdapter adapter = viewPager.getAdapter();
    // Zero pages when no pager or no adapter is set.
    return adapter != null ? adapter.getCount() : 0;
  }

  private void setSelectedPage(float position) {
    // A position outside the range 0 to the page count falls back to 0; with no pages, every
    // position does.
    if (position >= 0 && position < getPageCount()) {
      this.selectedPage = position;
    } else {
      this.selectedPage = 0;
    }
    invalidate();
  }

  public void setViewPager(ViewPager viewPager) {
    // Listeners move from the old pager to the new one, so only one pager drives this view;
    // passing null only detaches.
    if (this.viewPager != null) {
      this.viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
      this.viewPager.removeOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
    }
    this.viewPager = viewPager;
    if (viewPager != null) {
      viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
      viewPager.addOnAdapterChangeListener(viewPagerOnAdapterChangeListener);
      setSelectedPage(viewPager.getCurrentItem());
    }
    // The page count sets the wrap-content size, so the view is measured again.
    requestLayout();
    invalidate();
  }
}
