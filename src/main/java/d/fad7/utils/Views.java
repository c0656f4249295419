/*
 * Static helpers for common view chores: showing and hiding the soft keyboard, typed lookups by id
 * on a View, Activity, Dialog or Window, reading a TextView's text as a String or a char array,
 * and building spinner ArrayAdapters. The getText and getCharArray overloads funnel into
 * getText(TextView, boolean). Each newSpinnerArrayAdapter overload ends in the array-and-layouts
 * version, with the platform simple_spinner_item and simple_spinner_dropdown_item layouts as
 * defaults. The class keeps no state.
 */
package d.fad7.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

public final class Views
{

  public static void showSoftInput(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, 0);
  }

  /**
   * Special hack to force hide input method UI
   *
   * @param context Context, preferable the Activity Context
   * @param view    View whose window token is used when the hack fails
   */
  public static void hideSoftInput(Context context, View view) {
    final InputMethodManager imm = (InputMethodManager)
        context.getSystemService(Context.INPUT_METHOD_SERVICE);
    try {
      // Looks up Class.getDeclaredMethod by reflection and invokes it on the InputMethodManager's
      // runtime class to reach closeCurrentInput, which is not public API; the null argument is
      // the parameter-type array, which getDeclaredMethod treats as empty, so the no-argument
      // method is found.
      Method getMethod = Class.class.getDeclaredMethod(
          "getDeclaredMethod", String.class, Class[].class);
      getMethod.setAccessible(true);
      Method closeMethod = (Method) getMethod.invoke(imm.getClass(),
                                                     "closeCurrentInput", null);
      closeMethod.setAccessible(true);
      // Called with no arguments on imm; any failure in the lookup or the call, including a
      // missing method, lands in the catch below.
      closeMethod.invoke(imm);
      Log.i("FAD7::0.7.0", "Closed the fucking fuck virtual keyboard");
    }
    catch (Throwable e) {
      Log.e("FAD7::0.7.0", e.getMessage(), e);
      // Fallback: hides the keyboard through the window token of view using both
      // InputMethodManager calls; this path needs view to be non-null.
      final IBinder binder = view.getWindowToken();
      imm.hideSoftInputFromWindow(binder, 0);
      imm.hideSoftInputFromInputMethod(binder, 0);
    }
  }

  /**
   * The result type is inferred from the caller's assignment; the cast is unchecked, so a view of
   * another class fails with ClassCastException at the caller, and an id that is not found gives
   * null.
   */
  public static <T extends View> T findById(View view, int id) {
    //noinspection unchecked
    return (T) view.findViewById(id);
  }

  public static <T extends View> T findById(Activity activity, int id) {
    //noinspection unchecked
    return (T) activity.findViewById(id);
  }

  public static <T extends View> T findById(Dialog dialog, int id) {
    //noinspection unchecked
    return (T) dialog.findViewById(id);
  }

  public static <T extends View> T findById(Window window, int id) {
    //noinspection unchecked
    return (T) window.findViewById(id);
  }

  /**
   * Returns null when the view has no text; leading and trailing whitespace is removed only when
   * trim is true.
   */
  public static String getText(TextView view, boolean trim) {
    final CharSequence text = view.getText();
    if (text == null) {
      return null;
    }
    final String s = text.toString();
    return (trim) ? s.trim() : s;
  }

  public static String getText(TextView view) {
    return getText(view, false);
  }

  public static char[] getCharArray(TextView view, boolean trim) {
    // Null text stays null instead of becoming an empty array.
    final String s = getText(view, trim);
    return s != null ? s.toCharArray() : null;
  }

  public static char[] getCharArray(TextView view) {
    return getCharArray(view, false);
  }

  public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(Context context, T[]
      objects,
                                                           int layoutResId,
                                                           int dropDownResourceId) {
    // layoutResId draws the closed spinner's item and dropDownResourceId draws the rows of the
    // open list.
    final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, layoutResId, objects);

    adapter.setDropDownViewResource(dropDownResourceId);
    return adapter;
  }

  public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(Context context,
                                                           T[] objects) {
    return newSpinnerArrayAdapter(context,
                                  objects,
                                  android.R.layout.simple_spinner_item,
                                  android.R.layout.simple_spinner_dropdown_item);
  }

  /**
   * Copies the collection into an array whose runtime component type is classObject and whose
   * length is objects.size(), so toArray fills it in place, then delegates to the array version.
   */
  public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(Context context,
                                                           Collection<T> objects,
                                                           Class<T> classObject,
                                                           int layoutResourceId,
                                                           int dropDownResourceId) {
    //noinspection unchecked
    T[] array = objects.toArray(
        (T[]) Array.newInstance(classObject, objects.size()));
    return newSpinnerArrayAdapter(context, array, layoutResourceId, dropDownResourceId);
  }

  public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(Context context,
                                                           Collection<T> objects,
                                                           Class<T> classObject) {
    return newSpinnerArrayAdapter(context,
                                  objects,
                                  classObject,
                                  android.R.layout.simple_spinner_item,
                                  android.R.layout.simple_spinner_dropdown_item);
  }

  private Views() {
  }
}
