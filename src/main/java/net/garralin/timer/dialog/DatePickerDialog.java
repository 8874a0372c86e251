package net.garralin.timer.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date dialog for a one-time alarm, opened on the selected day. The earliest day offered is today
 * while the alarm's time today (now) is still ahead, else tomorrow.
 */
public class DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private android.app.DatePickerDialog dialog = null;

    public DatePickerDialog(Context context, final OnDateSetListener listener, Calendar now, Calendar selected) {
        Calendar earliest = Calendar.getInstance();
        // now is the alarm's time today. Once it is not after the current moment, today is no
        // longer offered.
        if (!now.after(earliest))
            earliest.add(Calendar.DAY_OF_YEAR, 1);
        // Set to midnight, so the whole earliest day stays selectable as the minimum date.
        earliest.set(earliest.get(Calendar.YEAR), earliest.get(Calendar.MONTH), earliest.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        earliest.set(Calendar.MILLISECOND, 0);
        // A day picked earlier may have passed since; the dialog then opens on the earliest day.
        Calendar open = selected.before(earliest) ? earliest : selected;

        dialog = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The month is passed on zero-based, as the platform gives it.
                listener.onDateSet(year, month, day);
            }
        }, open.get(Calendar.YEAR), open.get(Calendar.MONTH), open.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
    }

    public void show() {
        dialog.show();
    }
}
