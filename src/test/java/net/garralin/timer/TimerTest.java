/*
 * Tests MainActivity's timer screen: its start-up state, starting timers from the digit pad and
 * from presets, and pausing, resuming and deleting running rows. Each test starts the app through
 * AppHost, clicks real views, and checks TimerDao, the intents started for NotiService, toasts and
 * the running list. runServices is called after start-up so that later calls see the intents the
 * test itself causes. Countdown text follows the wall clock, so sleepAndTick lets real time pass
 * before running the looper.
 */
package net.garralin.timer;

import static net.garralin.timer.AppHost.click;
import static net.garralin.timer.AppHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final AppHost host = new AppHost();

    /** The app counts on the wall clock, which Robolectric leaves running; its ticker on the looper. */
    static void sleepAndTick() throws InterruptedException {
        // Sleeping moves the wall clock one real second; idle(1000) then runs the ticker posted on
        // the looper so the shown time updates.
        Thread.sleep(1000);
        idle(1000);
    }

    @Test
    public void startShowsTimerModeStoresExamplesAndLoadsTheAd() {
        MainActivity activity = AppHost.startApp();

        // The app opens in timer mode with two example presets of 15 and 50 minutes, the first
        // named egg_full.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTimerTime).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAlarmTime).getVisibility());
        ArrayList<Timer> presets = new TimerDao(activity).getTimerSets();
        assertEquals(2, presets.size());
        assertEquals(activity.getString(R.string.egg_full), presets.get(0).title);
        assertEquals(15 * 60 * 1000L, presets.get(0).setTime);
        assertEquals(50 * 60 * 1000L, presets.get(1).setTime);

        // The only service started is CMD_WIDGET with on false; the null check shows nothing else
        // was queued.
        Intent widget = shadowOf(host.app).getNextStartedService();
        assertEquals("net.garralin.timer.CMD_WIDGET", widget.getAction());
        assertFalse(widget.getBooleanExtra("on", true));
        assertNull(shadowOf(host.app).getNextStartedService());

        assertEquals(View.GONE, activity.findViewById(R.id.tvAdLoading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void startInSavedAlarmModeAndThemeClearsAStoredMissedNotification() {
        // mode 0 selects alarm mode, and the theme is stored as its radio id. A stored missed
        // title makes start-up send CMD_CLEAR.
        CommFuncs.getPrefs(host.app).edit().putInt("mode", 0).putInt("index_theme", R.id.rbSea)
                .putString("miss_notification", "Tea").apply();
        MainActivity activity = AppHost.startApp();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAlarmTime).getVisibility());
        assertEquals(activity.getColor(R.color.colorThemeSea),
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.layoutControl).getBackground()).getColor());
        // The first started service is skipped, and the second must be CMD_CLEAR.
        shadowOf(host.app).getNextStartedService();
        assertEquals("net.garralin.timer.CMD_CLEAR", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void startTimerListsItAndSchedulesItsExpiry() throws Exception {
        MainActivity activity = AppHost.startApp();
        host.runServices();

        // 50 minutes: the minute field flips the digit pad in, then 5 and 0
        View screen = activity.getWindow().getDecorView();
        // Tapping the minute field animates the digit pad in; finishAnimation ends that animation
        // so the pad is visible and clickable.
        click(screen, R.id.tvMin0);
        AppHost.finishAnimation(screen.findViewById(R.id.layoutAD_TIME));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutTimeSet).getVisibility());
        // Digits fill the open minute field, 5 then 0, giving 50 minutes.
        click(screen, R.id.tvSelect5, R.id.tvSelect0, R.id.tvStart);

        ArrayList<Timer> running = new TimerDao(activity).getRunningTimers();
        assertEquals(1, running.size());
        // A timer started without a title gets timer_comm_title plus a counter, 1 for the first
        // one.
        assertEquals(activity.getString(R.string.timer_comm_title) + "1", running.get(0).title);
        assertEquals(50 * 60 * 1000L, running.get(0).setTime);

        Intent add = host.runServices();
        assertEquals("net.garralin.timer.CMD_ADD", add.getAction());
        assertEquals(1, add.getIntExtra("type", 0));
        // The alarm keyed 50721 is set within 1 s of createTime plus 50 minutes, which is
        // 3,000,000 ms.
        assertEquals(running.get(0).createTime + 50 * 60 * 1000L, host.alarmTime(50721), 1000);
        assertEquals("Timer set for 50 minutes from now.", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) activity.findViewById(R.id.layoutTimerRunTime);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Lets the list lay out its row before it is read.
        idle(0);
        View row = list.getChildAt(0);
        assertEquals("00 : 50 : 00", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pbTime).getVisibility());
        // After one real second the row shows 49:59, or 49:58 if the step ran slow; the pattern
        // accepts both.
        sleepAndTick();
        assertTrue(((TextView) row.findViewById(R.id.tvTime)).getText().toString().matches("00 : 49 : 5[89]"));
    }

    @Test
    public void zeroTimeStartsNothingAndOpensTheHelpThatClosesOnATouch() {
        MainActivity activity = AppHost.startApp();
        // Start with no time set starts nothing and opens HelpActivity with type 1, whose title
        // asks for a time.
        click(activity.getWindow().getDecorView(), R.id.tvStart);

        assertTrue(new TimerDao(activity).getActiveTimers().isEmpty());
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(1, help.getIntExtra("type", 0));

        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(helpActivity.getString(R.string.time_set_need),
                ((TextView) helpActivity.findViewById(R.id.tvTitle)).getText().toString());
        // Any touch-down on the help screen finishes it.
        helpActivity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(helpActivity.isFinishing());
    }

    @Test
    public void pauseResumeAndDeleteARunningTimer() {
        MainActivity activity = AppHost.startApp();
        host.runServices();
        click(activity.getWindow().getDecorView(), R.id.tvMin0, R.id.tvSelect5, R.id.tvSelect0, R.id.tvStart);
        host.runServices();
        idle(0);
        ListView list = (ListView) activity.findViewById(R.id.layoutTimerRunTime);
        TimerDao store = new TimerDao(activity);
        String title = store.getActiveTimers().get(0).title;

        // The row button toggles pause. The first tap gives state 2 and CMD_UPDATE with on false;
        // the second gives state 1 and on true. These intents are only read, not run.
        click(list.getChildAt(0), R.id.ivButton);
        assertEquals(2, store.findTimer(title).state);
        Intent update = shadowOf(host.app).getNextStartedService();
        assertEquals("net.garralin.timer.CMD_UPDATE", update.getAction());
        assertFalse(update.getBooleanExtra("on", true));

        click(list.getChildAt(0), R.id.ivButton);
        assertEquals(1, store.findTimer(title).state);
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("on", false));

        // Deleting marks the timer state 3 and drops the row from the list at once; the stored
        // timer goes only when the service handles CMD_DEL.
        click(list.getChildAt(0), R.id.ivDelete);
        assertEquals(3, store.findTimer(title).state);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("net.garralin.timer.CMD_DEL", host.runServices().getAction());
        assertNull(store.findTimer(title));
    }

    @Test
    public void aLongListShowsOnReloadAndEachRowDrawsItsOwnTimer() throws Exception {
        MainActivity activity = AppHost.startApp();
        ListView list = (ListView) activity.findViewById(R.id.layoutTimerRunTime);
        long now = System.currentTimeMillis();
        // Four timers go straight into the store without the activity knowing; the REQ_OFF
        // broadcast makes it reload and show the list.
        for (int i = 1; i <= 4; i++)
            host.storeRunningTimer("Tea " + i, i * 60 * 1000L, now);
        host.app.sendBroadcast(new Intent("net.garralin.timer.REQ_OFF"));
        idle(0);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Scrolling down and back makes the list recycle rows. After a tick, each visible row must
        // still show its own item's title.
        list.scrollListBy(60);
        idle(0);
        list.scrollListBy(-60);
        idle(0);
        sleepAndTick();
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(((Timer) list.getItemAtPosition(i)).title,
                    ((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void presetsStartAddEditAndDelete() {
        MainActivity activity = AppHost.startApp();
        host.runServices();
        click(activity.getWindow().getDecorView(), R.id.tvTimerSelect);
        Dialog list = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.layoutTimeSetList);
        // The first row starts the egg preset as a 15-minute timer and sends a type 1 command.
        rows.getChildAt(0).performClick();

        TimerDao store = new TimerDao(activity);
        String egg = activity.getString(R.string.egg_full);
        assertEquals(15 * 60 * 1000L, store.findTimer(egg).setTime);
        assertEquals(1, host.runServices().getIntExtra("type", 0));

        // Starting the same preset again while it runs is refused with same_timer_error, leaving
        // one active timer.
        click(activity.getWindow().getDecorView(), R.id.tvTimerSelect);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutTimeSetList)).getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.same_timer_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getActiveTimers().size());

        click(activity.getWindow().getDecorView(), R.id.tvTimerSelect);
        rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layoutTimeSetList);
        // The third row, after the two presets, opens an edit dialog with no title.
        rows.getChildAt(2).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Set is refused in turn for an empty title, for the english_study title and for a zero
        // time, each with its own toast.
        click(edit.getWindow().getDecorView(), R.id.tvSet);
        assertEquals(activity.getString(R.string.hint_timer_title), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.etTitle)).setText(activity.getString(R.string.english_study));
        click(edit.getWindow().getDecorView(), R.id.tvSet);
        assertEquals(activity.getString(R.string.timer_title_error), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Tea");
        click(edit.getWindow().getDecorView(), R.id.tvMin0, R.id.tvSet);
        assertEquals(activity.getString(R.string.enter_time), ShadowToast.getTextOfLatestToast());
        // the open minute field takes 30, then the hours, which come next, take 5
        click(edit.getWindow().getDecorView(), R.id.tvSelect3, R.id.tvSelect0);
        // The minute field shows colorTime once it holds 30.
        assertEquals(activity.getColor(R.color.colorTime), ((TextView) edit.findViewById(R.id.tvMin1)).getCurrentTextColor());
        // Five hours and thirty minutes is (5 * 60 + 30) * 60000 = 19,800,000 ms. Saving closes
        // the dialog and adds Tea as the third preset row.
        click(edit.getWindow().getDecorView(), R.id.tvSelect5, R.id.tvSet);
        assertFalse(edit.isShowing());
        assertEquals(3, store.getTimerSets().size());
        assertEquals((5 * 60 + 30) * 60 * 1000L, store.getTimerSets().get(2).setTime);
        assertEquals("Tea", ((TextView) rows.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());

        // Editing renames the preset in place, so the old title no longer exists.
        click(rows.getChildAt(2), R.id.ivEdit);
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Green tea");
        click(edit.getWindow().getDecorView(), R.id.tvSet);
        assertTrue(store.hasTimerSet("Green tea"));
        assertFalse(store.hasTimerSet("Tea"));

        // Deleting removes the preset, and the rebuilt list has three rows.
        click(rows.getChildAt(2), R.id.ivDelete);
        assertFalse(store.hasTimerSet("Green tea"));
        assertEquals(3, rows.getChildCount());
    }
}
