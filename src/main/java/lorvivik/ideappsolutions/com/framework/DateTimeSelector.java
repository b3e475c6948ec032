/*
 * Shows a date picker and, once a date is chosen, a 24-hour time picker, then passes the combined
 * moment to the listener as a Date. Both dialogs start from the initial date, or from now when it
 * is null, read in the given timezone. The chosen fields are rebuilt in that same timezone with
 * seconds set to zero. The listener is only called from the time callback, so nothing is reported
 * if either dialog is dismissed.
 */
package lorvivik.ideappsolutions.com.framework;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeSelector {

    public static void show(Context context, String timezoneStringId, Date initialDate, DateTimeSelectorShowListener listener) {

        // Seed calendar for the dialogs' starting values; its fields follow the requested zone
        // unless StringUtils.isNullOrEmpty flags the id.
        Calendar calendar = Calendar.getInstance();
        if(!StringUtils.isNullOrEmpty(timezoneStringId))
            calendar.setTimeZone(TimeZone.getTimeZone(timezoneStringId));
        if(initialDate != null)
            calendar.setTime(initialDate);

        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                        Calendar calendar = GregorianCalendar.getInstance();
                        if (!StringUtils.isNullOrEmpty(timezoneStringId))
                            calendar.setTimeZone(TimeZone.getTimeZone(timezoneStringId));

                        // The month arrives zero-based from DatePicker, matching Calendar.MONTH,
                        // so it passes through unchanged.
                        calendar.set(year, month, dayOfMonth, hourOfDay, minute, 0);
                        Date selected = calendar.getTime();

                        if(listener != null) listener.onCompleted(selected);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public interface DateTimeSelectorShowListener {
        public void onCompleted(Date selected);
    }
}
