/*
 * Base view whose measurement falls back to its padding. When the spec is not EXACTLY,
 * measureWidth and measureHeight ask measureMinWidth and measureMinHeight, which subclasses can
 * override to add content size. A shared paint is recycled through resetPaint for the subclasses'
 * drawing.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class BaseView extends View {

    protected Paint paint;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BaseView(Context context, AttributeSet attributeSet, int defStyleId) {
        super(context, attributeSet, defStyleId);
    }

    public BaseView(Context context, AttributeSet attributeSet, int defStyleId, int defStyleRes) {
        super(context, attributeSet, defStyleId, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(this.measureWidth(widthMeasureSpec), this.measureHeight(heightMeasureSpec));
    }

    protected int measureWidth(int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        int result = MeasureSpec.getSize(measureSpec);
        // EXACTLY keeps the given size. AT_MOST takes the smaller of minimum and limit.
        // UNSPECIFIED takes the minimum. Example: padding 8+8 under AT_MOST 100 gives 16.
        if (mode != MeasureSpec.EXACTLY) {
            int minWidth = this.measureMinWidth();
            result = (mode == MeasureSpec.AT_MOST) ? Math.min(minWidth, result) : minWidth;
        }
        return result;
    }

    protected int measureMinWidth() {
        final int paddingLeft, paddingRight;
        // Relative padding exists only from API 17; the larger of each pair is used so either kind
        // is counted, start being the right side in a right-to-left layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            paddingLeft = Math.max(getPaddingLeft(), rtl ? getPaddingEnd() : getPaddingStart());
            paddingRight = Math.max(getPaddingRight(), rtl ? getPaddingStart() : getPaddingEnd());
        } else {
            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();
        }
        return paddingLeft + paddingRight;
    }

    protected int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int result = MeasureSpec.getSize(measureSpec);
        // Follows the same three cases as measureWidth, using vertical padding.
        if (mode != MeasureSpec.EXACTLY) {
            int minHeight = this.measureMinHeight();
            result = (mode == MeasureSpec.AT_MOST) ? Math.min(minHeight, result) : minHeight;
        }
        return result;
    }

    protected int measureMinHeight() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected void resetPaint() {
        // The paint is created lazily as a TextPaint so that subclasses can also draw text with
        // it.
        if (paint == null) {
            paint = new TextPaint();
        }
        // reset discards any state left by earlier drawing and restores the defaults, so
        // anti-aliasing must be turned on again after it.
        paint.reset();
        paint.setAntiAlias(true);
    }
}
