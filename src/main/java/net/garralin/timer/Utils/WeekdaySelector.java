/*
 * Holds one flag a day, indexed as dayIds. The tap listener, loadDays and clearSelection change
 * the flags, and showDays redraws every toggle after each change. toBitmask reads the flags out as
 * one decimal number.
 */
package net.garralin.timer.Utils;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import net.garralin.timer.R;
import net.garralin.timer.alarm2.Alarm;

/**
 * Seven day toggles, Sunday first, that switch on a tap. The choice is given in Alarm's decimal
 * repeat form, Sunday the lowest digit.
 */
public class WeekdaySelector
{
    private final int[] dayIds = {
            R.id.tvSun, R.id.tvMon, R.id.tvTue, R.id.tvWed, R.id.tvThu, R.id.tvFri, R.id.tvSat};

    private View rootView = null;

    /**
     * Index 0 is Sunday, matching dayIds.
     */
    private boolean[] days = new boolean[7];

    public WeekdaySelector(View rootView)
    {
        this.rootView = rootView;

        for (int i = 0; i < dayIds.length; i++)
        {
            View view = rootView.findViewById(dayIds[i]);
            // The tag carries the day's index for the shared listener.
            view.setTag(i);
            view.setOnClickListener(dayListener);
        }

        showDays();
    }

    private View.OnClickListener dayListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int day = (Integer) view.getTag();
            days[day] = !days[day];

            showDays();
        }
    };

    private void showDays()
    {
        int colorOn = ContextCompat.getColor(rootView.getContext(), R.color.colorBlue);
        int colorOff = ContextCompat.getColor(rootView.getContext(), R.color.colorTimeBack);

        for (int i = 0; i < dayIds.length; i++)
        {
            TextView tv = (TextView) rootView.findViewById(dayIds[i]);
            // The selected flag is what callers read back; a picked day also swaps its background
            // and text colors.
            tv.setSelected(days[i]);
            tv.setBackgroundColor(days[i] ? colorOn : colorOff);
            tv.setTextColor(days[i] ? colorOff : ContextCompat.getColor(rootView.getContext(), R.color.colorTime));
        }
    }

    public void clearSelection()
    {
        days = new boolean[7];

        showDays();
    }

    public void loadDays(Alarm alarm)
    {
        days = alarm.getRepeatDays();

        showDays();
    }

    /**
     * One decimal digit a day, Sunday the lowest: Sunday and Saturday give 1000001.
     */
    public long toBitmask()
    {
        long mask = 0;

        // Runs from Saturday down so Sunday lands in the lowest digit: Monday and Friday give
        // 100010.
        for (int i = days.length - 1; i >= 0; i--)
            mask = mask * 10 + (days[i] ? 1 : 0);

        return mask;
    }
}
