/*
 * Builds app-bar Toolbars: inflateToolbar inflates a layout, finds the Toolbar in it by id and
 * returns both. When asked, it first wraps the Context in the theme's actionBarTheme and then
 * passes that wrapped Context to applyActionBarTheme. applyActionBarTheme copies the background,
 * the title and subtitle text appearances and the popup theme from the theme's actionBarStyle onto
 * a Toolbar. The class holds no state and cannot be instantiated.
 */
package d.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import d.fad7.R;

public final class Themes
{

  /**
   * Creates new instance of {@link androidx.appcompat.widget.Toolbar}
   *
   * @return view[0]: Inflated layout; view[1]: Inflated Toolbar
   */
  public static View[] inflateToolbar(Context context,
                                      int toolbarLayoutResourceId,
                                      int toolbarViewId,
                                      boolean useActionBarTheme) {
    final View view;
    if (useActionBarTheme) {
      // Reads AppCompatTheme attributes from the Context's theme; the null attribute set means no
      // XML values take part.
      TypedArray a =
          context.obtainStyledAttributes(null, R.styleable.AppCompatTheme,
                                         R.attr.theme, 0);
      try {
        int themeId = a.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
        if (themeId != 0) {
          // Reassigning context makes the inflation, the error message and applyActionBarTheme
          // below all use the action-bar theme; a zero id keeps the original Context.
          context = new ContextThemeWrapper(context, themeId);
        }
      }
      finally {
        a.recycle();
      }
    }
    // A null root inflates the layout without attaching it, so the caller must add view[0] to a
    // parent.
    view = LayoutInflater.from(context).inflate(toolbarLayoutResourceId, null);
    Toolbar toolbar = Views.findById(view, toolbarViewId);
    if (toolbar == null) {
      throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout",
                                                       context.getResources()
                                                              .getResourceName(toolbarViewId)));
    }
    if (useActionBarTheme) {
      applyActionBarTheme(context, toolbar);
    }
    return new View[] { view, toolbar };
  }

  public static Toolbar applyActionBarTheme(Context context,
                                            Toolbar toolbar) {
    // Each value read below is applied only when its id is non-zero, so a missing attribute leaves
    // the Toolbar's own setting.
    TypedArray a = context.obtainStyledAttributes(null, R.styleable.ActionBar,
                                                  R.attr.actionBarStyle, 0);
    try {
      int resId = a.getResourceId(R.styleable.ActionBar_background, 0);
      if (resId != 0) {
        toolbar.setBackgroundResource(resId);
      }
      resId = a.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
      if (resId != 0) {
        toolbar.setTitleTextAppearance(context, resId);
      }
      resId = a.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
      if (resId != 0) {
        toolbar.setSubtitleTextAppearance(context, resId);
      }
      resId = a.getResourceId(R.styleable.ActionBar_popupTheme, 0);
      if (resId != 0) {
        toolbar.setPopupTheme(resId);
      }
    }
    finally {
      a.recycle();
    }
    return toolbar;
  }

  private Themes() {
  }
}
