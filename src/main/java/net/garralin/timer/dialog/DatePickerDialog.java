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
        dialog = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                listener.onDateSet(year, month, day);
            }
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));

        Calendar earliest = Calendar.getInstance();
        if (!now.after(earliest))
            earliest.add(Calendar.DAY_OF_YEAR, 1);
        dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
    }

    public void show() {
        dialog.show();
    }
}
