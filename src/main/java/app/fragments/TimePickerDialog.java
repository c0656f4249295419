/*
 * A dialog fragment whose content is a single 12-hour TimePicker, with OK and Cancel buttons set
 * in the constructor through BaseFragment setters. getLongValue with ID_VALUE_TIME_IN_MILLIS turns
 * the picked hour and minute into epoch milliseconds on the current day. Other value ids go to the
 * superclass.
 */
package app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.R;

import java.util.Calendar;

public class TimePickerDialog extends BaseFragment {
  public static final int ID_VALUE_TIME_IN_MILLIS = 0;

  private TimePicker timePicker;

  public TimePickerDialog() {
    // The default title is applied only when the arguments do not already hold the title key.
    if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.TITLE")) {
      setTitle(R.string.text__set_time);
    }
    setPositiveButton(android.R.string.ok, Message.obtain(null, MSG_POSITIVE_BUTTON_CLICKED));
    setNegativeButton(android.R.string.cancel, Message.obtain(null, MSG_NEGATIVE_BUTTON_CLICKED));
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The picker is built once per instance; a later call returns null while the field is still
    // set.
    if (timePicker != null) {
      return null;
    }
    timePicker = new TimePicker(inflater.getContext());
    timePicker.setIs24HourView(false);
    return timePicker;
  }

  @Override
  public long getLongValue(int valueId) {
    switch (valueId) {
      case ID_VALUE_TIME_IN_MILLIS:
        // Before the view exists there is no picked time, so the value is 0.
        if (timePicker == null) {
          return 0;
        }
        // Starting from now keeps today's date. Seconds and milliseconds are zeroed, and then the
        // minute and hour are replaced. For example, at 15:42:10.500 with 9:05 picked, the result
        // is 09:05:00.000 today.
        final Calendar time = Calendar.getInstance();
        int[] zeroed = new int[]{Calendar.MILLISECOND, Calendar.SECOND};
        for (int id : zeroed) {
          time.set(id, 0);
        }
        // getMinute and getHour exist from API 23 (M); older devices use the getCurrent variants.
        time.set(Calendar.MINUTE, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? timePicker.getMinute() : timePicker.getCurrentMinute());
        time.set(Calendar.HOUR_OF_DAY, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? timePicker.getHour() : timePicker.getCurrentHour());
        return time.getTimeInMillis();
      default:
        return super.getLongValue(valueId);
    }
  }
}
