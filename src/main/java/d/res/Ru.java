/*
 * Static helpers that read resources through a given Context: colours by id or theme attribute,
 * the resource id behind a theme attribute, dip-to-pixel conversion, HTML to styled text on old
 * and new API levels, and a check whether two resource ids resolve to the same resource. No state
 * is kept between calls.
 */
package d.res;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Resource utilities
 */
public final class Ru {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Ru() {
    }

    public static int getColor(final Context context, @ColorRes final int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The colour that the theme attribute holds, directly or as a colour resource; {@code defColor} when the theme
     * has none
     */
    public static int getAttrColor(final Context context, @AttrRes final int attr, final int defColor) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their final value; the call returns
        // false when the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return defColor;
        // A colour literal such as #FF0000 is stored inline in data, with no resource to load.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points at a resource such as a colour selector; a lookup that
        // fails falls back to defColor.
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColor(context, value.resourceId);
            } catch (Resources.NotFoundException e) {
                return defColor;
            }
        }
        return defColor;
    }

    /**
     * The resource id that the theme attribute points to, 0 when there is none
     */
    public static int resolveResourceId(final Context context, @AttrRes final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static float applyDimensionDip(final Context context, final float dip) {
        // The result is scaled by display density and not rounded, e.g. 8 dip at density 2.0 gives
        // 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static CharSequence fromHtml(final String html) {
        // From API 24 the overload with flags is used; legacy mode keeps the older single-argument
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Whether the resource {@code refResId} (such as a layout alias) resolves to {@code resId}
     */
    public static boolean sameRes(final Context context, final int refResId, final int resId) {
        // Equal ids match without any lookup.
        if (refResId == resId) return true;
        final TypedValue value = new TypedValue();
        try {
            // Following references means an alias yields the id of the resource it finally names
            // in resourceId.
            context.getResources().getValue(refResId, value, true);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        if (value.resourceId == resId) return true;
        final TypedValue other = new TypedValue();
        try {
            context.getResources().getValue(resId, other, true);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        // Otherwise the resolved strings are compared, e.g. two ids whose values are the same file
        // path match; a null string on either side never matches.
        return value.string != null && other.string != null && value.string.toString().equals(other.string.toString());
    }
}
