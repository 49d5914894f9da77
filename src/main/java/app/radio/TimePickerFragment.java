/*
 * Fragment with a time picker whose value for button 0 is the picked time, as epoch milliseconds
 * on today's date. The constructor sets a default title and OK and Cancel buttons with message
 * codes -3 and -1. getValue converts the picker for button 0 and leaves other buttons to the base
 * class.
 */
package app.radio;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.internetradio.Mali.R;

import java.util.Calendar;

public class TimePickerFragment extends BaseFragment {

  private TimePicker timePicker;

  public TimePickerFragment() {
    // The default title is used only when no title argument is already set.
    if (!getArguments().containsKey(EXTRA_TITLE)) {
      setTitle(R.string.text__set_time);
    }

    setPositiveButton(android.R.string.ok, Message.obtain(null, -3));
    setNegativeButton(android.R.string.cancel, Message.obtain(null, -1));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only the first call builds the picker; any later call returns null.
    if (timePicker != null) return null;

    timePicker = new TimePicker(inflater.getContext());
    timePicker.setIs24HourView(false);

    return timePicker;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public long getValue(int whichButton) {
    long ret;
    switch (whichButton) {
      case 0: {
        // Without a picker the value is 0.
        if (timePicker == null) {
          ret = 0;
        } else {
          // Starts from now, zeroes seconds and milliseconds, then sets hour and minute, so 7:30
          // PM gives today at 19:30:00.000 in the default time zone, even if that time has already
          // passed.
          Calendar c = Calendar.getInstance();
          for (int field : new int[]{Calendar.MILLISECOND, Calendar.SECOND})
            c.set(field, 0);
          // getMinute and getHour exist from API 23; older devices use getCurrentMinute and
          // getCurrentHour.
          c.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
              ? timePicker.getMinute() : timePicker.getCurrentMinute());
          c.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
              ? timePicker.getHour() : timePicker.getCurrentHour());
          ret = c.getTimeInMillis();
        }
        break;
      }

      default:
        ret = super.getValue(whichButton);
        break;
    }

    return ret;
  }
}
