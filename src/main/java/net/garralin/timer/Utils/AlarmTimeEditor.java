/*
 * Lets the user set an alarm's time of day in 12-hour form and keeps the day a one-time alarm
 * rings on. A tap on the hour or minute digits opens that field and limits the ten-button pad to
 * digits that can start a valid value. The digit listener then either waits for a second digit or
 * closes the field, and reset writes the typed value into hour or minute. The listener hears when
 * a field opens from none, when one closes and each AM/PM flip. getDelayMillis and getOnceDay turn
 * the kept state into the time and day an alarm is stored with.
 */
package net.garralin.timer.Utils;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import net.garralin.timer.R;
import net.garralin.timer.alarm2.Alarm;

/**
 * Edits an alarm's hour (1 to 12), minute and AM/PM on the digits in layoutAlarmTime with the
 * shared digit pad, and the day a one-time alarm rings on.
 */
public class AlarmTimeEditor
{
    private View rootView = null;

    private AlarmTimeListener listener = null;

    /**
     * totalMillis is getDelayMillis at that moment, which fits an int because a day is 86,400,000
     * ms. confirmed is false when a field opens while none was open, and true when one closes;
     * field is then the closed one, or -1 when none was open.
     */
    public interface AlarmTimeListener
    {
        void onTimeChanged(int totalMillis, int field, boolean confirmed);
        void onAmPmChanged(int amPm);
    }

    /**
     * The two values field takes besides -1.
     */
    private final int hourIndex = 0;
    private final int minIndex = 1;

    private final int[] selectIds = {
            R.id.tvSelect0, R.id.tvSelect1, R.id.tvSelect2, R.id.tvSelect3, R.id.tvSelect4,
            R.id.tvSelect5, R.id.tvSelect6, R.id.tvSelect7, R.id.tvSelect8, R.id.tvSelect9};

    /**
     * -1 while no field is open, else the open field.
     */
    public int field = -1;
    /**
     * 1 while the next digit starts a value, 0 while the open field waits for its second digit.
     */
    private int inputMode = 1;
    /**
     * Digits typed so far for the open field; reset copies it into hour or minute.
     */
    private int value = 0;

    /**
     * Kept as 1 to 12; 12 with AM is midnight.
     */
    private int hour = 12;
    private int minute = 0;
    private int amPm = Calendar.AM;
    // The day picked for a one-time alarm, at midnight; null when none was picked.
    private Calendar onceDay = null;

    /**
     * The pad buttons get their listener from enableSelectButtons, not here. loadAlarm runs last,
     * after the listeners are wired, and draws the whole time.
     */
    public AlarmTimeEditor(Alarm alarm, AlarmTimeListener listener, View rootView)
    {
        this.listener = listener;
        this.rootView = rootView;

        rootView.findViewById(R.id.tvAlarmHour0).setOnClickListener(fieldListener);
        rootView.findViewById(R.id.tvAlarmHour1).setOnClickListener(fieldListener);
        rootView.findViewById(R.id.tvAlarmMin0).setOnClickListener(fieldListener);
        rootView.findViewById(R.id.tvAlarmMin1).setOnClickListener(fieldListener);
        rootView.findViewById(R.id.tvAmPm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The flip goes straight into amPm, even while a field is open, so getHour24 uses
                // it at once.
                amPm = (amPm == Calendar.AM) ? Calendar.PM : Calendar.AM;
                showAmPm();

                if (AlarmTimeEditor.this.listener != null)
                    AlarmTimeEditor.this.listener.onAmPmChanged(amPm);
            }
        });
        rootView.findViewById(R.id.ivTimeCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Closes the open field and keeps what was typed in it, reported as a confirmed
                // entry.
                confirm();
            }
        });

        loadAlarm(alarm);
    }

    private View.OnClickListener digitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Each pad button's label is its digit, so its text gives the value.
            int newValue = Integer.valueOf(((TextView) view).getText().toString());

            if (inputMode == 0)
            {
                // A second digit: 1 then 1 gives 11, 5 then 9 gives 59, and the field closes.
                value = value * 10 + newValue;
                confirm();
                return;
            }

            // A first digit replaces what the field showed, such as the loaded hour.
            value = newValue;
            inputMode = 0;
            showValue(field, value, true);

            // A first digit that can start a two-digit value waits for the second one; any other
            // digit completes the entry.
            if (field == hourIndex && newValue == 1)
                enableSelectButtons(0, 2);
            else if (field == minIndex && newValue >= 1 && newValue <= 5)
                enableSelectButtons(0, 9);
            else
                confirm();
        }
    };

    private View.OnClickListener fieldListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            // Both digit views of a field open the same field.
            int fieldIndex = (id == R.id.tvAlarmMin0 || id == R.id.tvAlarmMin1) ? minIndex : hourIndex;

            // Tapping the open field again closes it.
            if (fieldIndex == field)
            {
                confirm();
                return;
            }

            // reset writes the previous field's value before the new one opens, so switching
            // fields keeps that entry.
            int prevField = field;
            reset();

            field = fieldIndex;
            // The field starts from its stored value, so closing it without typing leaves it
            // unchanged.
            value = (field == hourIndex) ? hour : minute;
            showValue(field, value, true);
            // An hour can't start with 0, so the pad offers 1 to 9 for hours and 0 to 9 for
            // minutes.
            enableSelectButtons(field == hourIndex ? 1 : 0, 9);

            // Only the move from no open field to one is reported unconfirmed; switching fields
            // reports nothing here.
            if (prevField == -1 && listener != null)
                listener.onTimeChanged((int) getDelayMillis(), field, false);
        }
    };

    private void confirm()
    {
        // reset sets field to -1, so the closed field is saved first for the listener.
        int closedField = field;
        reset();

        if (listener != null)
            listener.onTimeChanged((int) getDelayMillis(), closedField, true);
    }

    /**
     * Closes an open field and keeps what was entered in it.
     */
    public void reset()
    {
        // With no field open nothing is written, so a leftover value is dropped.
        if (field == hourIndex)
            hour = value;
        else if (field == minIndex)
            minute = value;

        field = -1;
        inputMode = 1;
        value = 0;

        showValue(hourIndex, hour, false);
        showValue(minIndex, minute, false);
        enableSelectButtons(0, 9);
    }

    /**
     * Splits value into tens and ones: 7 shows as 0 and 7, 59 as 5 and 9. Any field but hourIndex
     * draws on the minute views.
     */
    private void showValue(int field, int value, boolean isSelected)
    {
        TextView digit10 = (TextView) rootView.findViewById(field == hourIndex ? R.id.tvAlarmHour0 : R.id.tvAlarmMin0);
        TextView digit1 = (TextView) rootView.findViewById(field == hourIndex ? R.id.tvAlarmHour1 : R.id.tvAlarmMin1);
        int color = ContextCompat.getColor(rootView.getContext(), isSelected ? R.color.colorBlue : R.color.colorTime);

        digit10.setText(String.valueOf(value / 10));
        digit10.setTextColor(color);
        digit1.setText(String.valueOf(value % 10));
        digit1.setTextColor(color);
    }

    private void showAmPm()
    {
        ((TextView) rootView.findViewById(R.id.tvAmPm)).setText(amPm == Calendar.AM ? R.string.am : R.string.pm);
    }

    /**
     * Buttons first to last inclusive get the normal color and the digit listener; the rest are
     * dimmed and lose their listener, so a tap on them calls nothing.
     */
    private void enableSelectButtons(int first, int last)
    {
        int colorOn = ContextCompat.getColor(rootView.getContext(), R.color.colorTime);
        int colorOff = ContextCompat.getColor(rootView.getContext(), R.color.colorTimeOff);

        for (int digit = 0; digit < selectIds.length; digit++)
        {
            TextView tv = (TextView) rootView.findViewById(selectIds[digit]);
            boolean enabled = digit >= first && digit <= last;

            tv.setTextColor(enabled ? colorOn : colorOff);
            tv.setOnClickListener(enabled ? digitListener : null);
        }
    }

    /**
     * Shows the alarm's time and, for a one-time alarm, its day. Null starts a new alarm at the
     * current time with no day picked.
     */
    public void loadAlarm(Alarm alarm)
    {
        int hour24;
        // Cleared first, so a repeat alarm or a new one drops a day picked before.
        onceDay = null;

        if (alarm == null)
        {
            Calendar now = Calendar.getInstance();
            hour24 = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        else
        {
            int[] hourMinute = alarm.getHourMinute();
            hour24 = hourMinute[0];
            minute = hourMinute[1];

            // Mode 0 is a one-time alarm, the only kind with a day to load.
            if (alarm.mode == 0)
            {
                onceDay = Calendar.getInstance();
                onceDay.setTimeInMillis(alarm.onceDate);
            }
        }

        amPm = (hour24 >= 12) ? Calendar.PM : Calendar.AM;
        // 24-hour to 12-hour: 0 gives 12 AM, 13 gives 1 PM, 12 gives 12 PM.
        hour = (hour24 % 12 == 0) ? 12 : hour24 % 12;

        // Forced to -1 so reset does not write a leftover typed value over the hour and minute
        // just loaded.
        field = -1;
        reset();
        showAmPm();
    }

    public int getHour24()
    {
        // 12 AM gives 0, 12 PM gives 12, 11 PM gives 23.
        return hour % 12 + (amPm == Calendar.PM ? 12 : 0);
    }

    public int getMinute()
    {
        return minute;
    }

    /**
     * The time of day in milliseconds since midnight.
     */
    public long getDelayMillis()
    {
        // 7:30 PM gives (19 * 60 + 30) * 60 * 1000 = 70,200,000; the 60L keeps the product in
        // long.
        return (getHour24() * 60L + minute) * 60 * 1000;
    }

    public void setCalendarDate(int year, int month, int day)
    {
        // clear zeroes the time fields, so the day sits at local midnight; month is zero-based, as
        // in Calendar.
        onceDay = Calendar.getInstance();
        onceDay.clear();
        onceDay.set(year, month, day);
    }

    /**
     * The day a one-time alarm rings on, at local midnight: the picked day, else today while the
     * time is still ahead, else tomorrow.
     */
    public Calendar getOnceDay()
    {
        // A new Calendar each call, so a caller can change the result without touching onceDay.
        Calendar day = Calendar.getInstance();
        long now = day.getTimeInMillis();

        if (onceDay != null)
            day.setTimeInMillis(onceDay.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        // Without a picked day a time equal to now counts as passed: at 14:00 an 11:00 alarm gives
        // tomorrow and a 15:00 one today. A picked day is returned as it is, even if its time has
        // passed.
        if (onceDay == null && day.getTimeInMillis() + getDelayMillis() <= now)
            day.add(Calendar.DAY_OF_YEAR, 1);

        return day;
    }
}
