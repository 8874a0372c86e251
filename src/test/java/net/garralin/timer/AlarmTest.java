/*
 * Drives the alarm screen of the running app by taps, as a user would, and checks what reaches
 * AlarmDatabase, the service and the alarm manager. Each test starts the app in alarm mode.
 * AppHost hands started service intents to the service and moves the main looper. Tests drain the
 * service intents after each step they check, so the next runServices returns only newer ones.
 */
package net.garralin.timer;

import static net.garralin.timer.AppHost.click;
import static net.garralin.timer.AppHost.idle;
import static net.garralin.timer.AppHost.midnight;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private View screen;

    private void startInAlarmMode() {
        activity = AppHost.startApp();
        screen = activity.getWindow().getDecorView();
        click(screen, R.id.ivAlarmMode);
        // Drains the intents the start itself sent, so a later runServices returns only the test's
        // own.
        host.runServices();
    }

    /** Types 7:30 PM on the alarm digits. */
    private void type730pm() {
        // 7 can't start a two-digit hour, so it closes the hour field alone; 3 waits for a second
        // minute digit and 0 completes 30.
        click(screen, R.id.tvAlarmHour0, R.id.tvSelect7, R.id.tvAlarmMin0, R.id.tvSelect3, R.id.tvSelect0);
        // The editor starts at the current time, so AM/PM is flipped only when it shows AM.
        if (((TextView) screen.findViewById(R.id.tvAmPm)).getText().toString().equals(activity.getString(R.string.am)))
            click(screen, R.id.tvAmPm);
    }

    /** The day a once alarm at this minute of the day rings on: today while it is ahead, else tomorrow. */
    private static Calendar onceDay(int minuteOfDay) {
        Calendar day = midnight(Calendar.getInstance());
        // Same rule as the editor, to the minute: a target at or before the current minute belongs
        // to tomorrow, so at 19:45 a target of 19:30 gives tomorrow.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) >= minuteOfDay)
            day.add(Calendar.DAY_OF_YEAR, 1);
        return day;
    }

    private String onceText() {
        return ((TextView) screen.findViewById(R.id.tvOnce)).getText().toString();
    }

    @Test
    public void setAOnceAlarmThenRefuseTheSameOne() {
        startInAlarmMode();
        // typed times in the half day shown, AM/PM untouched: 11:59 is still ahead, 12:00 has passed
        int halfDay = Calendar.getInstance().get(Calendar.AM_PM) * 12 * 60;
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
        // 1 then 1 gives hour 11 and 5 then 9 gives minute 59, the last minute of the half day.
        click(screen, R.id.tvAlarmHour0, R.id.tvSelect1, R.id.tvSelect1, R.id.tvAlarmMin0, R.id.tvSelect5, R.id.tvSelect9);
        assertEquals(format.format(onceDay(halfDay + 11 * 60 + 59).getTime()), onceText());
        // Minute 0 completes at once, giving 12:00, the start of the half day and so already past.
        click(screen, R.id.tvAlarmHour0, R.id.tvSelect1, R.id.tvSelect2, R.id.tvAlarmMin0, R.id.tvSelect0);
        assertEquals(format.format(onceDay(halfDay).getTime()), onceText());

        type730pm();
        // Read before Start, to compare with the day that gets stored.
        String shown = onceText();
        click(screen, R.id.tvStart);

        ArrayList<Alarm> alarms = new AlarmDatabase(activity).getAllAlarms();
        assertEquals(1, alarms.size());
        Alarm alarm = alarms.get(0);
        // 19:30 is 70,200,000 ms after midnight.
        assertEquals((19 * 60 + 30) * 60 * 1000L, alarm.timeOfDay);
        // Mode 0 is a one-time alarm.
        assertEquals(0, alarm.mode);
        assertEquals(onceDay(19 * 60 + 30).getTimeInMillis(), alarm.onceDate);
        assertEquals(format.format(alarm.onceDate), shown);

        // The service is told of the new alarm by its id.
        Intent add = host.runServices();
        assertEquals(2, add.getIntExtra("type", 0));
        assertEquals(alarm.id, add.getLongExtra("id", -1));
        // The scheduled trigger is the stored day plus the time of day.
        assertEquals(alarm.onceDate + alarm.timeOfDay, host.alarmTime(50721));

        // An identical alarm gives a toast and stores nothing.
        type730pm();
        click(screen, R.id.tvStart);
        assertEquals(activity.getString(R.string.same_alarm_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new AlarmDatabase(activity).getAllAlarms().size());
    }

    @Test
    public void pickAnotherDayForAOnceAlarm() {
        startInAlarmMode();
        type730pm();
        click(screen, R.id.tvOnce);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar later = midnight(Calendar.getInstance());
        // Five days ahead is past any earliest day the dialog allows.
        later.add(Calendar.DAY_OF_YEAR, 5);
        dialog.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's answer run before the screen is read.
        idle(0);

        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(later.getTime()),
                ((TextView) screen.findViewById(R.id.tvOnce)).getText().toString());
        click(screen, R.id.tvStart);
        // The stored day is that day's local midnight.
        assertEquals(later.getTimeInMillis(), new AlarmDatabase(activity).getAllAlarms().get(0).onceDate);
    }

    @Test
    public void setARepeatAlarmOnMondayAndFriday() {
        startInAlarmMode();
        type730pm();
        click(screen, R.id.ivRepeat);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvRepeat).getVisibility());
        click(screen, R.id.tvMon, R.id.tvFri, R.id.tvStart);

        Alarm alarm = new AlarmDatabase(activity).getAllAlarms().get(0);
        // Monday and Friday in the decimal form.
        assertEquals(100010L, alarm.repeatMask);
        assertEquals(1, alarm.mode);
        // A repeat alarm keeps no day.
        assertEquals(0, alarm.onceDate);

        // Switching back to a one-time alarm shows the day and hides the weekdays.
        click(screen, R.id.ivDate);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvOnce).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvRepeat).getVisibility());
    }

    @Test
    public void aRowInEditModeKeepsItsButtonsWhenTheListScrolls() {
        AlarmDatabase store = new AlarmDatabase(host.app);
        // Four repeat alarms stored before the app starts, so the list opens with them.
        for (int hour = 6; hour < 10; hour++) {
            Alarm alarm = new Alarm();
            alarm.timeOfDay = hour * 60 * 60 * 1000L;
            alarm.mode = 1;
            alarm.repeatMask = 100010L;
            alarm.enabled = 1;
            store.insertAlarm(alarm);
        }
        startInAlarmMode();
        ListView list = (ListView) screen.findViewById(R.id.layoutAlarmRunTime);
        idle(0);
        // A tap puts the first row in edit mode, which shows its delete button.
        list.getChildAt(0).performClick();
        idle(0);

        // Scrolls the first row out of view so its row view can be reused; no visible row may then
        // show delete.
        list.scrollListBy(60);
        idle(0);
        assertEquals(1, list.getFirstVisiblePosition());
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.ivDelete).getVisibility());
        list.scrollListBy(-60);
        idle(0);
        // Back in view, the first alarm is still in edit mode.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void editSwitchRenameAndDeleteAStoredAlarm() {
        startInAlarmMode();
        type730pm();
        // Stores a repeat alarm at 7:30 PM on Monday and Friday.
        click(screen, R.id.ivRepeat, R.id.tvMon, R.id.tvFri, R.id.tvStart);
        host.runServices();
        ListView list = (ListView) screen.findViewById(R.id.layoutAlarmRunTime);
        idle(0);
        AlarmDatabase store = new AlarmDatabase(activity);
        long id = store.getAllAlarms().get(0).id;

        // a tap loads the alarm for editing, back into the editors
        list.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.edit_timer), ((TextView) screen.findViewById(R.id.tvStart)).getText().toString());
        // Hour 7 shows as 0 and 7.
        assertEquals("7", ((TextView) screen.findViewById(R.id.tvAlarmHour1)).getText().toString());
        assertTrue(screen.findViewById(R.id.tvFri).isSelected());
        // 4 waits and 5 completes 45, so the alarm becomes 19:45.
        click(screen, R.id.tvAlarmMin0, R.id.tvSelect4, R.id.tvSelect5, R.id.tvStart);
        idle(0);
        // Editing replaces the alarm rather than adding one.
        assertEquals(1, store.getAllAlarms().size());
        assertEquals((19 * 60 + 45) * 60 * 1000L, store.getAlarmById(id).timeOfDay);
        assertEquals(activity.getString(R.string.start), ((TextView) screen.findViewById(R.id.tvStart)).getText().toString());
        host.runServices();

        // its cancel button leaves editing
        list.getChildAt(0).performClick();
        click(list.getChildAt(0), R.id.ivCancel);
        assertEquals(activity.getString(R.string.start), ((TextView) screen.findViewById(R.id.tvStart)).getText().toString());

        // The switch turns the alarm off and on, and each change reaches the service with its new
        // state.
        click(list.getChildAt(0), R.id.stAlarm);
        assertEquals(0, store.getAlarmById(id).enabled);
        Intent update = host.runServices();
        assertEquals(1, update.getIntExtra("update", 0));
        assertFalse(update.getBooleanExtra("on", true));
        click(list.getChildAt(0), R.id.stAlarm);
        assertEquals(1, store.getAlarmById(id).enabled);
        assertTrue(host.runServices().getBooleanExtra("on", false));

        click(list.getChildAt(0), R.id.layoutTitle);
        Dialog rename = ShadowDialog.getLatestDialog();
        // An empty title is refused with a hint toast.
        click(rename.getWindow().getDecorView(), R.id.tvSet);
        assertEquals(activity.getString(R.string.hint_alarm_title), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.etTitle)).setText("Gym");
        click(rename.getWindow().getDecorView(), R.id.tvSet);
        idle(0);
        assertEquals("Gym", store.getAlarmById(id).title);
        assertEquals("Gym", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, host.runServices().getIntExtra("update", 0));

        list.getChildAt(0).performClick();
        // Deleting removes the row and the stored alarm and sends the delete command.
        click(list.getChildAt(0), R.id.ivDelete);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("net.garralin.timer.CMD_DEL", host.runServices().getAction());
        assertNull(store.getAlarmById(id));
    }
}
