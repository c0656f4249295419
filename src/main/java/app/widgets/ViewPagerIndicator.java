/*
 * Draws a row of circles, one per page of an attached ViewPager, with the current page filled and
 * the others outlined. setViewPager registers this view as the pager's page-change listener. The
 * listener callbacks pass a possibly fractional position to setSelectedPage, which invalidates.
 * onDraw then cross-fades fill and outline on circles less than one page from that position. With
 * no pager or adapter the page count is zero, so the base minimum size is used and no circles are
 * drawn.
 */
package app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.R;

import d.res.Ru;

public final class ViewPagerIndicator extends BaseView implements ViewPager.OnPageChangeListener
{
    public static final int CIRCLE_BORDER_COLOR = 0xffffffff;

    public static final int CIRCLE_SOLID_COLOR = 0xffffffff;

    public static final float CIRCLE_BORDER_SIZE_DIP = 1.25f;

    public static final float CIRCLE_RADIUS_DIP = 6.25f;

    public static final float DIVIDER_SIZE_DIP = 12.5f;

    private int circleBorderColor = CIRCLE_BORDER_COLOR;

    private int circleSolidColor = CIRCLE_SOLID_COLOR;

    private float circleBorderSize;

    private float circleRadius;

    private float dividerSize;

    /**
     * Fractional page position: 1.5 means halfway between pages 1 and 2. The value -1 stays until
     * setSelectedPage accepts a first in-range value, because it rejects negatives.
     */
    private float selectedPage = -1;

    private ViewPager viewPager;

    public ViewPagerIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Defaults come from the *_DIP constants through Ru.applyDimensionDip, then XML attributes
     * override them. Each TypedArray getter falls back to the value already in the field.
     */
    private final void init(Context context, AttributeSet attrs) {
        circleBorderSize = Ru.applyDimensionDip(context, CIRCLE_BORDER_SIZE_DIP);
        circleRadius = Ru.applyDimensionDip(context, CIRCLE_RADIUS_DIP);
        dividerSize = Ru.applyDimensionDip(context, DIVIDER_SIZE_DIP);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
            circleBorderColor = a.getColor(R.styleable.ViewPagerIndicator_circleBorderColor, circleBorderColor);
            circleSolidColor = a.getColor(R.styleable.ViewPagerIndicator_circleSolidColor, circleSolidColor);
            circleBorderSize = a.getDimension(R.styleable.ViewPagerIndicator_circleBorderSize, circleBorderSize);
            circleRadius = a.getDimension(R.styleable.ViewPagerIndicator_circleRadius, circleRadius);
            dividerSize = a.getDimension(R.styleable.ViewPagerIndicator_dividerSize, dividerSize);
            a.recycle();
        }
    }

    @Override
    protected int measureMinWidth() {
        final int pageCount = getPageCount();
        if (pageCount == 0) {
            return super.measureMinWidth();
        }
        // Diameters plus one divider between each pair of circles. With radius 6, divider 12 and 3
        // pages, 6*2*3 + 12*2 = 60, plus the base minimum, truncated to int.
        return (int) (circleRadius * 2 * pageCount + dividerSize * (pageCount - 1) + super.measureMinWidth());
    }

    @Override
    protected int measureMinHeight() {
        if (getPageCount() == 0) {
            return super.measureMinHeight();
        }
        return (int) (super.measureMinHeight() + circleRadius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get members used during drawing and layout:
        final int pageCount = getPageCount();
        final float selectedPage = getSelectedPage();

        // Get start of the first circle:
        final float paddingLeft;
        // Padding start exists only from API 17. Taking the larger of left and start keeps the
        // first circle inside whichever one is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paddingLeft = Math.max(getPaddingLeft(), getPaddingStart());
        } else {
            paddingLeft = getPaddingLeft();
        }
        // x is the centre of the current circle, so the first circle sits one radius past the
        // padding.
        float x = circleRadius + paddingLeft;

        // Get centered circles:
        final float y = circleRadius + getPaddingTop();

        // Draw circles:
        resetPaint();
        // Stroke width affects only the outline drawings; the filled drawings ignore it.
        paint.setStrokeWidth(circleBorderSize);

        for (int i = 0; i < pageCount; ++i) {
            float distance = Math.abs(selectedPage - i);
            if (selectedPage == i) {
                paint.setColor(circleSolidColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, circleRadius, paint);
            } else if (distance < 1) {
                paint.setColor(circleSolidColor);
                // setColor has just restored the colour's own alpha, so this scales from that base
                // rather than from the previous circle's alpha.
                paint.setAlpha((int)((1 - distance) * Color.alpha(circleSolidColor)));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, circleRadius, paint);

                paint.setColor(circleBorderColor);
                paint.setAlpha((int)(distance * Color.alpha(circleBorderColor)));
                paint.setStyle(Paint.Style.STROKE);
                // The outline radius is reduced by the border size, so the centred stroke stays
                // within the circle's measured radius.
                canvas.drawCircle(x, y, circleRadius - circleBorderSize, paint);
            } else {
                paint.setColor(circleBorderColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, circleRadius - circleBorderSize, paint);
            }
            x += circleRadius * 2 + dividerSize;
        }
    }

    /**
     * Zero when no pager or no adapter is attached, which also makes setSelectedPage reject every
     * value.
     */
    public int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter.getCount();
    }

    public void setSelectedPage(float page) {
        // Accepts only a changed value in [0, pageCount); out-of-range positions are dropped and
        // the previous one is kept.
        if (selectedPage != page && page >= 0 && page < getPageCount()) {
            selectedPage = page;
            invalidate();
        }
    }

    public float getSelectedPage() {
        return selectedPage;
    }

    /**
     * The radius drives the measured width and height, so layout is requested before the redraw.
     */
    public void setCircleRadius(float circleRadius) {
        if (this.circleRadius == circleRadius) {
            return;
        }
        this.circleRadius = circleRadius;
        requestLayout();
        invalidate();
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleBorderSize(float circleBorderSize) {
        if (this.circleBorderSize == circleBorderSize) {
            return;
        }
        this.circleBorderSize = circleBorderSize;
        requestLayout();
        invalidate();
    }

    public float getCircleBorderSize() {
        return circleBorderSize;
    }

    public void setCircleSolidColor(int circleSolidColor) {
        if (this.circleSolidColor == circleSolidColor) {
            return;
        }
        this.circleSolidColor = circleSolidColor;
        invalidate();
    }

    public int getCircleSolidColor() {
        return circleSolidColor;
    }

    public void setCircleBorderColor(int circleBorderColor) {
        if (this.circleBorderColor == circleBorderColor) {
            return;
        }
        this.circleBorderColor = circleBorderColor;
        invalidate();
    }

    public int getCircleBorderColor() {
        return circleBorderColor;
    }

    /**
     * Removing the listener from the old pager first stops its callbacks from moving this
     * indicator. The new pager's current item is applied after assignment, because the range check
     * reads the new adapter's count.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        if (this.viewPager != null) {
            this.viewPager.addOnPageChangeListener(this);
            setSelectedPage(viewPager.getCurrentItem());
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Adding the scroll fraction moves the highlight continuously: position 2 with offset 0.4
        // gives 2.4.
        setSelectedPage(position + positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        setSelectedPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
