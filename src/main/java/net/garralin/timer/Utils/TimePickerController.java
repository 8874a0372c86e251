/*
 * Turns a keypad of digit views 0 to 9 and six two-digit time views into an hours, minutes and
 * seconds editor. Tapping a time view selects that field, and digit taps then build its value one
 * or two digits at a time. The keypad is narrowed so that a first digit able to lead a two-digit
 * value waits for the second. Each finished entry is reported to TimeChangeListener as confirmed
 * and committed into hours, minutes or seconds by reset(). With clearOnConfirm, the selection then
 * moves to another field. getTotalMillis sums the committed fields.
 */
package net.garralin.timer.Utils;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import net.garralin.timer.R;
import net.garralin.timer.alarm2.Timer;

public class TimePickerController
{
    private View rootView = null;

    private TimeChangeListener listener = null;

    /**
     * When true, tapping the already selected field is ignored, and each finished entry moves the
     * selection on instead of leaving no field selected.
     */
    private boolean clearOnConfirm = false;

    /**
     * onTimeChanged receives the field index (0 hours, 1 minutes, 2 seconds, or -1), its value and
     * whether entry has finished. onFieldSelected fires on every tap of a time view, before the
     * tap is acted on.
     */
    public interface TimeChangeListener
    {
        void onTimeChanged(int field, int value, boolean confirmed);
        void onFieldSelected(int field);
    }

    private final int hourIndex = 0;
    private final int minIndex = 1;
    private final int secIndex = 2;

    /**
     * -1 means no field is selected. inputMode 1 waits for a field's first digit and 0 for its
     * second. value is the edit in progress, copied into hours, minutes or seconds only on commit
     * or on a field change.
     */
    public int selectedField = -1;
    public int inputMode = 1;
    public int value = 0;

    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;

    public TimePickerController(Timer timer, TimeChangeListener listener, View rootView, boolean clearOnConfirm)
    {
        this.listener = listener;
        this.rootView = rootView;
        this.clearOnConfirm = clearOnConfirm;

        if (timer != null)
        {
            setTimeState(timer);

            // Opens with minutes already selected and their value loaded as the edit. setTimeState
            // ran while nothing was selected, so no change was reported.
            if (clearOnConfirm)
            {
                selectedField = minIndex;
                value = minutes;
            }
        }

        if (selectedField != -1)
            showValue(selectedField, value, true);

        bindListeners();
    }

    private View.OnClickListener digitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // The digit is read from the tapped key's own text, so each keypad view must show a
            // single digit.
            int newValue = Integer.valueOf(((TextView)view).getText().toString());
            final int previousField = selectedField;

            if (inputMode == 0)
            {
                // Second digit: the earlier one becomes the tens, e.g. 4 then 5 gives 5 + 4 * 10 =
                // 45.
                value = newValue + (value % 10) * 10;

                showValue(selectedField, value, true);

                if (listener != null)
                    listener.onTimeChanged(selectedField, value, true);

                // reset clears selectedField, which is why the field was saved in previousField
                // first: selectField needs it to pick the next field.
                reset();

                if (clearOnConfirm)
                    selectField(previousField);
            }
            else
            {
                value = newValue;

                inputMode = 0;

                showValue(selectedField, value, true);

                // A first digit that can start a two-digit value waits for the second one;
                // any other digit completes the entry.
                if (selectedField == hourIndex)
                {
                    // Hours: 1 waits for 10 to 19 with every key allowed, and 2 waits for 20 to 23
                    // with only 0 to 3 allowed. 0 or 3 to 9 is a one-digit hour, confirmed at
                    // once.
                    if (newValue == 1)
                    {
                        enableSelectButtons(0);
                    }
                    else if (newValue == 2)
                    {
                        enableSelectButtons(2);
                    }
                    else if (newValue == 0 || (newValue >= 3 && newValue <= 9))
                    {
                        if (listener != null)
                            listener.onTimeChanged(selectedField, value, true);

                        reset();

                        if (clearOnConfirm)
                            selectField(previousField);
                    }
                }
                else if (selectedField == minIndex || selectedField == secIndex)
                {
                    // Minutes and seconds: 1 to 5 can lead 10 to 59, so entry waits for a second
                    // digit. 0 or 6 to 9 is final at once, e.g. 7 stays 7.
                    if (newValue >= 1 && newValue <= 5)
                    {
                        enableSelectButtons(0);
                    }
                    else if (newValue == 0 || (newValue >= 6 && newValue <= 9))
                    {
                        if (listener != null)
                            listener.onTimeChanged(selectedField, value, true);

                        reset();

                        if (clearOnConfirm)
                            selectField(previousField);
                    }
                }
            }

            // Flashes the tapped key in the off color for 400 ms as tap feedback.
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorTimeOff));
            view.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorTimeBack));
                }
            }, 400);
        }
    };

    private View.OnClickListener fieldListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int fieldIndex = -1;
            int prevField = selectedField;

            switch (view.getId())
            {
                case R.id.tvHour0:
                case R.id.tvHour1:
                    fieldIndex = hourIndex;
                    break;
                case R.id.tvMin0:
                case R.id.tvMin1:
                    fieldIndex = minIndex;
                    break;
                case R.id.tvSec0:
                case R.id.tvSec1:
                    fieldIndex = secIndex;
                    break;
            }

            if (listener != null)
                listener.onFieldSelected(fieldIndex);

            // With clearOnConfirm, a tap on the field already selected stops here, after
            // onFieldSelected has fired.
            if (clearOnConfirm && prevField == fieldIndex)
                fieldIndex = -1;

            if (fieldIndex != -1)
            {
                switch (fieldIndex)
                {
                    case hourIndex:
                        // The 0 key is disabled as a first hour digit, while minutes and seconds
                        // allow any first digit.
                        enableSelectButtons(1);
                        break;
                    case minIndex:
                    case secIndex:
                        enableSelectButtons(0);
                        break;
                }

                selectedField = fieldIndex;

                // The first selection after none reports the field unconfirmed, passing the value
                // held before the new field's value is loaded.
                if (prevField == -1 && listener != null)
                    listener.onTimeChanged(selectedField, value, false);

                // Switching fields stores the edit into the old field without the 59 limit and
                // draws that field unselected. The new field's stored value then becomes the edit,
                // and entry restarts at its first digit.
                if (prevField != selectedField)
                {
                    switch (prevField)
                    {
                        case hourIndex:
                            hours = value;
                            showValue(prevField, hours, false);
                            break;
                        case minIndex:
                            minutes = value;
                            showValue(prevField, minutes, false);
                            break;
                        case secIndex:
                            seconds = value;
                            showValue(prevField, seconds, false);
                            break;
                    }

                    switch (selectedField)
                    {
                        case hourIndex:
                            showValue(selectedField, hours, true);
                            value = hours;
                            break;
                        case minIndex:
                            showValue(selectedField, minutes, true);
                            value = minutes;
                            break;
                        case secIndex:
                            showValue(selectedField, seconds, true);
                            value = seconds;
                            break;
                    }

                    inputMode = 1;
                }
                else
                {
                    // A second tap on the selected field, which happens only without
                    // clearOnConfirm, confirms the edit and commits it.
                    if (listener != null)
                        listener.onTimeChanged(selectedField, value, true);

                    reset();
                }
            }
        }
    };

    /**
     * Moves the selection in a fixed cycle (seconds to minutes, minutes to hours, hours to
     * seconds) and loads that field's stored value. inputMode is left as it is, so this relies on
     * reset having set it to 1 just before.
     */
    private void selectField(final int field)
	{
		saveCurrentValue();
		
		if (field == secIndex)
		{
			selectedField = minIndex;
			value = minutes;
			
			enableSelectButtons(0);
		}
		else if (field == minIndex)
		{
			selectedField = hourIndex;
			value = hours;
			
			enableSelectButtons(1);
		}
		else if (field == hourIndex)
		{
			selectedField = secIndex;
			value = seconds;
			
			enableSelectButtons(0);
		}

		showValue(selectedField, value, true);
	}

    /**
     * Draws the value across the field's tens and ones views, e.g. 45 as 4 and 5. An unknown
     * field, including -1, draws nothing.
     */
    private void showValue(final int field, final int value, final boolean isSelected)
    {
        TextView digit10 = null;
        TextView digit1 = null;

        switch (field)
        {
            case hourIndex:
                digit10 = (TextView) rootView.findViewById(R.id.tvHour0);
                digit1 = (TextView) rootView.findViewById(R.id.tvHour1);
                break;
            case minIndex:
                digit10 = (TextView) rootView.findViewById(R.id.tvMin0);
                digit1 = (TextView) rootView.findViewById(R.id.tvMin1);
                break;
            case secIndex:
                digit10 = (TextView) rootView.findViewById(R.id.tvSec0);
                digit1 = (TextView) rootView.findViewById(R.id.tvSec1);
                break;
        }

        if (digit10 != null && digit1 != null)
        {
            showDigit(digit1, value % 10, isSelected);
            showDigit(digit10, value / 10, isSelected);
        }
    }

    private void showDigit(TextView digit, int value, final boolean isSelected)
    {
        digit.setText(String.valueOf(value));

        if (isSelected)
            digit.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorBlue));
        else
            digit.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorTime));
    }

    /**
     * Option 0 enables all ten keys, 1 enables all but 0, and 2 enables only 0 to 3. Disabled keys
     * are greyed and lose their click listener, so taps on them do nothing; any other option
     * changes nothing.
     */
    private void enableSelectButtons(int option)
    {
        int disable[] = null;

        int enable[] = null;

        int colorOn = ContextCompat.getColor(rootView.getContext(), R.color.colorTime);
        int colorOff = ContextCompat.getColor(rootView.getContext(), R.color.colorTimeOff);

        switch (option)
        {
            case 0: // All
                enable = new int[] {
                        R.id.tvSelect0, R.id.tvSelect1, R.id.tvSelect2,
                        R.id.tvSelect3, R.id.tvSelect4, R.id.tvSelect5, R.id.tvSelect6,
                        R.id.tvSelect7, R.id.tvSelect8, R.id.tvSelect9};
                break;
            case 1: // 1 - 9
                disable = new int[] { R.id.tvSelect0 };
                enable = new int[] {
                        R.id.tvSelect1, R.id.tvSelect2,
                        R.id.tvSelect3, R.id.tvSelect4, R.id.tvSelect5, R.id.tvSelect6,
                        R.id.tvSelect7, R.id.tvSelect8, R.id.tvSelect9};
                break;
            case 2: // 0 - 3 (20 - 23 hr)
                disable = new int[] { R.id.tvSelect4, R.id.tvSelect5,
                                R.id.tvSelect6, R.id.tvSelect7, R.id.tvSelect8, R.id.tvSelect9};
                enable = new int[] {
                        R.id.tvSelect0, R.id.tvSelect1, R.id.tvSelect2, R.id.tvSelect3};
                break;
        }

        TextView tv;

        if (disable != null)
        {
            for (int id : disable)
            {
                tv = (TextView) rootView.findViewById(id);

                tv.setTextColor(colorOff);
                tv.setOnClickListener(null);
            }
        }

        if (enable != null)
        {
            for (int id : enable)
            {
                tv = (TextView) rootView.findViewById(id);

                tv.setTextColor(colorOn);
                tv.setOnClickListener(digitListener);
            }
        }
    }

    private void bindListeners()
    {
        View view = rootView.findViewById(R.id.tvHour0);
        view.setOnClickListener(fieldListener);

        view = rootView.findViewById(R.id.tvHour1);
        view.setOnClickListener(fieldListener);

        view = rootView.findViewById(R.id.tvMin0);
        view.setOnClickListener(fieldListener);

        view = rootView.findViewById(R.id.tvMin1);
        view.setOnClickListener(fieldListener);

        view = rootView.findViewById(R.id.tvSec0);
        view.setOnClickListener(fieldListener);

        view = rootView.findViewById(R.id.tvSec1);
        view.setOnClickListener(fieldListener);

        enableSelectButtons(0);

        // The cancel view is optional in the layout. Its tap reports the edit as confirmed and
        // commits it through reset, like a finished entry.
        view = rootView.findViewById(R.id.ivTimeCancel);

        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onTimeChanged(selectedField, value, true);

                    reset();
                }
            });
        }
    }

    /**
     * Commits value into the selected field. Minutes and seconds above 60 become 59 in both value
     * and the field, e.g. 75 stores 59; hours are stored as given. With no field selected, nothing
     * happens.
     */
    public void saveCurrentValue()
    {
        switch (selectedField)
        {
            case hourIndex:
                hours = value;
                break;
            case minIndex:
                if (value > 60) value = 59;
                minutes = value;
                break;
            case secIndex:
                if (value > 60) value = 59;
                seconds = value;
                break;
        }
    }

    /**
     * Any edit in progress is reported and committed first. All three fields are then overwritten
     * from the timer, so that commit does not survive.
     */
    public void setTimeState(Timer timer)
    {
        if (selectedField != -1)
        {
            if (listener != null)
                listener.onTimeChanged(selectedField, value, true);

            reset();
        }

        // The returned array is read as hours, minutes and seconds at indexes 0 to 2.
        int[] time = timer.splitTime(timer.setTime);

        hours = time[0];
        minutes = time[1];
        seconds = time[2];

        showValue(hourIndex, hours, false);
        showValue(minIndex, minutes, false);
        showValue(secIndex, seconds, false);
    }

    /**
     * Commits any selected field and redraws it unselected, then returns to no selection with all
     * keys enabled. The commit must come first because saveCurrentValue needs selectedField and
     * value before they are cleared.
     */
    public void reset()
    {
        if (selectedField != -1)
        {
            saveCurrentValue();
            showValue(selectedField, value, false);
        }

        selectedField = -1;
        inputMode = 1;
        value = 0;

        enableSelectButtons(0);
    }

    public long getTotalMillis()
    {
        // For example, 1 h 2 m 3 s gives (3600 + 120 + 3) * 1000 = 3,723,000 ms.
        return ((long)(hours * 60 * 60) + minutes * 60 + seconds) * 1000;
    }
}
