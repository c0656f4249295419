/*
 * Date and time helpers. They format a time as clock time on the same day or as a date otherwise,
 * build calendars for today's midnight or an offset into today, and spell out a duration as
 * localized hours, minutes or seconds.
 */
package app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import app.R;

import java.text.DateFormat;
import java.util.Calendar;

public final class DateTime {
  private DateTime() {}

  public static CharSequence formatSameDayTime(long timeMillis, long nowTimeMillis, boolean includeDate) {
    // DateUtils shows only the time when timeMillis falls on the same day as nowTimeMillis, and
    // the date otherwise. includeDate selects FULL for both styles; without it the styles are
    // MEDIUM for the date and SHORT for the time.
    return DateUtils.formatSameDayTime(timeMillis, nowTimeMillis, includeDate ? DateFormat.FULL : DateFormat.MEDIUM,
        includeDate ? DateFormat.FULL : DateFormat.SHORT);
  }

  public static CharSequence formatSameDayTime(long timeMillis, long nowTimeMillis) {
    return formatSameDayTime(timeMillis, nowTimeMillis, false);
  }

  public static CharSequence formatSameDayTime(long timeMillis) {
    return formatSameDayTime(timeMillis, System.currentTimeMillis());
  }

  public static CharSequence formatSameDayTimeFull(long timeMillis, long nowTimeMillis) {
    return formatSameDayTime(timeMillis, nowTimeMillis, true);
  }

  public static CharSequence formatSameDayTimeFull(long timeMillis) {
    return formatSameDayTimeFull(timeMillis, System.currentTimeMillis());
  }

  public static Calendar beginOfToday() {
    Calendar now = Calendar.getInstance();
    // Clears the time fields in the default time zone, giving today at 00:00:00.000.
    for (int field : new int[] {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY}) now.set(field, 0);
    return now;
  }

  public static Calendar todayAt(long milliseconds) {
    // The accepted range is 0 up to, but not including, 86,400,000. A full day would roll over
    // into tomorrow.
    if (milliseconds < 0 || milliseconds >= DateUtils.DAY_IN_MILLIS)
      throw new IllegalArgumentException(String.format("Milliseconds out of bound: %,d", milliseconds));
    Calendar today = beginOfToday();
    // The cast cannot overflow, since the value is below 86,400,000.
    today.add(Calendar.MILLISECOND, (int)milliseconds);
    return today;
  }

  public static String formatXHoursYMinutesZSeconds(Context context, long durationMillis) {
    int hours = (int)(durationMillis / (60 * 60 * 1000));
    // Example: 3,725,000 ms gives 1 hour, then (3,725,000 - 3,600,000) / 60,000 = 2 minutes. The
    // leftover 5 seconds are dropped.
    int minutes = (int)((durationMillis - (hours * (60 * 60 * 1000L))) / (60 * 1000));
    String text = null;
    if (hours >= 1) text = context.getResources().getQuantityString(R.plurals.ptext__x_hours, hours, hours);
    if (minutes != 0) {
      String s = context.getResources().getQuantityString(R.plurals.ptext__x_minutes, minutes, minutes);
      text = text == null ? s : (text + " " + s);
    }
    // Seconds are used only when neither hours nor minutes produced text, or the duration is under
    // a minute. For example, 45,000 gives 45 seconds and 0 gives 0 seconds, while exactly
    // 3,600,000 gives just the hours text.
    if (text == null || durationMillis < 60000) {
      int seconds = (int)(durationMillis / 1000);
      text = context.getResources().getQuantityString(R.plurals.ptext__x_seconds, seconds, seconds);
    }
    return text;
  }

}
