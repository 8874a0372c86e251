/*
 * Checks the rules on model objects, stores and an inflated layout, with no activity started. It
 * covers when alarms trigger, how timers count down and number their titles, how toasts spell a
 * delay and when two alarms count as the same. It also covers how timer rows in a bad state are
 * dropped and how the alarm editor and weekday selector map views to values. Times are built from
 * today's local midnight, so the checks hold on any day.
 */
package net.garralin.timer;

import static net.garralin.timer.AppHost.click;
import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.garralin.timer.Utils.AlarmTimeEditor;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.Utils.WeekdaySelector;
import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that timers, alarms, ringing and settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Today at the given hour, with minutes and below at zero.
     */
    private static Calendar today(int hour) {
        Calendar day = AppHost.midnight(Calendar.getInstance());
        day.set(Calendar.HOUR_OF_DAY, hour);
        return day;
    }

    /**
     * Mode 0 is one-time on onceDate, 1 repeats on repeatMask; timeOfDay is millis after midnight.
     */
    private static Alarm alarm(int mode, long onceDate, long repeatMask, long timeOfDay) {
        Alarm alarm = new Alarm();
        alarm.mode = mode;
        alarm.onceDate = onceDate;
        alarm.repeatMask = repeatMask;
        alarm.timeOfDay = timeOfDay;
        return alarm;
    }

    @Test
    public void alarmsTriggerStrictlyAfterNow() {
        long midnight = today(0).getTimeInMillis();
        Alarm once = alarm(0, midnight, 0, 12 * HOUR);
        // At 11:00 a noon alarm today is still ahead; at 13:00 the one-time alarm has nothing left
        // and gives -1.
        once.computeNextTrigger(midnight + 11 * HOUR);
        assertEquals(midnight + 12 * HOUR, once.alertTime);
        once.computeNextTrigger(midnight + 13 * HOUR);
        assertEquals(-1, once.alertTime);

        // a repeat on today's weekday: today while ahead, else next week
        long todayDigit = (long) Math.pow(10, today(0).get(Calendar.DAY_OF_WEEK) - 1);
        Alarm weekly = alarm(1, 0, todayDigit, 12 * HOUR);
        weekly.computeNextTrigger(today(11).getTimeInMillis());
        assertEquals(today(12).getTimeInMillis(), weekly.alertTime);
        weekly.computeNextTrigger(today(13).getTimeInMillis());
        Calendar nextWeek = today(12);
        nextWeek.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(nextWeek.getTimeInMillis(), weekly.alertTime);

        // No day picked means no trigger.
        Alarm noDay = alarm(1, 0, 0, 12 * HOUR);
        noDay.computeNextTrigger(today(11).getTimeInMillis());
        assertEquals(-1, noDay.alertTime);
    }

    @Test
    public void timersCountDownAndNumberTheirTitles() {
        Timer timer = new Timer();
        timer.restTime = 10000;
        timer.startTime = 1000;
        // At 5000, 4000 of 10000 ms have run: 6000 remain, ringing at 1000 + 10000 = 11000.
        assertFalse(timer.tick(5000));
        assertEquals(6000, timer.restTime);
        assertEquals(11000, timer.alertTime);
        // Reaching alertTime returns true and moves the timer to state 4; the next tick returns
        // false and restTime goes below zero.
        assertTrue(timer.tick(11000));
        assertEquals(4, timer.state);
        assertFalse(timer.tick(12000));
        assertEquals(-1000, timer.restTime);
        // In state 2 a tick leaves restTime alone and gives no alert time.
        timer.state = 2;
        timer.tick(20000);
        assertEquals(-1, timer.alertTime);
        assertEquals(-1000, timer.restTime);

        String comm = RuntimeEnvironment.getApplication().getString(R.string.timer_comm_title);
        ArrayList<Timer> running = new ArrayList<>();
        assertEquals(comm + "1", timer.nextTitle(RuntimeEnvironment.getApplication(), running));
        for (String title : new String[]{comm + "1", comm + "3", "Tea", comm + "tea"}) {
            Timer other = new Timer();
            other.title = title;
            running.add(other);
        }
        // One above the highest number in use: 3 gives 4, and titles with no number after the
        // prefix don't count.
        assertEquals(comm + "4", timer.nextTitle(RuntimeEnvironment.getApplication(), running));
    }

    @Test
    public void toastsRoundToTheNearestSecondAndJoinTheUnits() {
        CommFuncs funcs = new CommFuncs();
        funcs.showToastAfterTime(RuntimeEnvironment.getApplication(), 1, 0, 90600);
        // 90,600 ms rounds to 91 s, and 59,999 ms to a whole minute.
        assertEquals("Timer set for 1 minute, and 31 seconds from now.", ShadowToast.getTextOfLatestToast());
        funcs.showToastAfterTime(RuntimeEnvironment.getApplication(), 2, 0, 59999);
        assertEquals("Alarm set for 1 minute from now.", ShadowToast.getTextOfLatestToast());
        funcs.showToastAfterTime(RuntimeEnvironment.getApplication(), 2, 0, 26 * HOUR + 1500);
        assertEquals("Alarm set for 1 day, 2 hours, and 1 second from now.", ShadowToast.getTextOfLatestToast());
        funcs.showToastAfterTime(RuntimeEnvironment.getApplication(), 0, 0, 2 * HOUR);
        assertEquals("It rings again in 2 hours", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSameAlarmIsTheSameDayOrDaysAtTheSameTime() {
        AlarmDatabase store = new AlarmDatabase(RuntimeEnvironment.getApplication());
        long day = today(0).getTimeInMillis();
        store.insertAlarm(alarm(0, day, 0, 7 * HOUR));
        store.insertAlarm(alarm(1, 0, 100010, 7 * HOUR));

        // Same day and time match; another day or time doesn't. A repeat alarm must match its
        // mask: Sunday and Saturday differ from Monday and Friday.
        assertTrue(store.alarmExists(alarm(0, day, 0, 7 * HOUR)));
        assertFalse(store.alarmExists(alarm(0, day + 24 * HOUR, 0, 7 * HOUR)));
        assertFalse(store.alarmExists(alarm(0, day, 0, 8 * HOUR)));
        assertTrue(store.alarmExists(alarm(1, 0, 100010, 7 * HOUR)));
        assertFalse(store.alarmExists(alarm(1, 0, 1000001, 7 * HOUR)));
    }

    @Test
    public void invalidTimerRowsAreDroppedFromTheLists() {
        TimerDao store = new TimerDao(RuntimeEnvironment.getApplication());
        Timer broken = new Timer();
        broken.title = "Broken";
        broken.state = 5;
        broken.setTime = broken.startTime = broken.createTime = 1000;
        store.insertTimer(broken);

        // findTimer skips a row in state 5 though the row is still there, and getActiveTimers
        // removes it.
        assertNull(store.findTimer("Broken"));
        assertTrue(store.hasTimer("Broken"));
        assertTrue(store.getActiveTimers().isEmpty());
        assertFalse(store.hasTimer("Broken"));
    }

    private static View mainLayout() {
        // Inflated without a parent, so the editors work on a detached layout.
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
    }

    @Test
    public void theAlarmEditorKeeps12HourTimeAndFindsTheOnceDay() {
        View root = mainLayout();
        // A repeat alarm at time 0, so no day is loaded and hour 0 shows as 12; no listener is
        // given.
        AlarmTimeEditor editor = new AlarmTimeEditor(alarm(1, 0, 1, 0), null, root);
        assertEquals("12", ((TextView) root.findViewById(R.id.tvAlarmHour0)).getText().toString()
                + ((TextView) root.findViewById(R.id.tvAlarmHour1)).getText());
        assertEquals(0, editor.getHour24());
        // midnight has always passed: tomorrow
        Calendar tomorrow = today(0);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow, editor.getOnceDay());

        // 1 waits for a second digit (0 to 2), then PM
        click(root, R.id.tvAlarmHour0, R.id.tvSelect1);
        assertEquals(0, editor.field);
        // The second 1 makes 11 and closes the field; flipping AM to PM gives 23.
        click(root, R.id.tvSelect1, R.id.tvAmPm);
        assertEquals(-1, editor.field);
        assertEquals(23, editor.getHour24());
        // 7 is above 5, so it closes the minute field alone.
        click(root, R.id.tvAlarmMin0, R.id.tvSelect7);
        assertEquals(23 * HOUR + 7 * 60000, editor.getDelayMillis());
        // 23:07 has passed today only from 23:07 on.
        Calendar expected = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23
                && Calendar.getInstance().get(Calendar.MINUTE) >= 7 ? tomorrow : today(0);
        assertEquals(expected, editor.getOnceDay());

        editor.setCalendarDate(2030, Calendar.MARCH, 4);
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(2030, Calendar.MARCH, 4);
        // A picked day comes back at its midnight, even years ahead.
        assertEquals(picked.getTimeInMillis(), editor.getOnceDay().getTimeInMillis());
        // loadAlarm drops the picked day.
        editor.loadAlarm(null);
        assertNotEquals(picked.getTimeInMillis(), editor.getOnceDay().getTimeInMillis());
    }

    @Test
    public void weekdaysMapToDecimalDigitsSundayLowest() {
        View root = mainLayout();
        WeekdaySelector days = new WeekdaySelector(root);
        // Sunday and Saturday give 1000001; tapping Sunday again clears its digit.
        click(root, R.id.tvSun, R.id.tvSat);
        assertEquals(1000001L, days.toBitmask());
        click(root, R.id.tvSun);
        assertEquals(1000000L, days.toBitmask());

        // The loaded mask comes back unchanged and selects Monday.
        days.loadDays(alarm(1, 0, 100010, 0));
        assertTrue(root.findViewById(R.id.tvMon).isSelected());
        assertEquals(100010L, days.toBitmask());
        days.clearSelection();
        assertEquals(0, days.toBitmask());
    }
}
