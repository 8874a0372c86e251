/*
 * Drives the timer service through Robolectric. Each test stores timers or alarms, sends
 * NotiService a command intent, then uses AppHost to run the started services, fire scheduled
 * alarms and advance the looper. It then checks the databases, notifications, media players, wake
 * locks and overlay windows. The usual step is send or fire, then runServices, since a started
 * intent is handled only once AppHost runs it. Shadowed system services and the single AlarmPlayer
 * carry across steps, so the order of rings, snoozes and clears matters, and the @After hook stops
 * any ring still going.
 */
package net.garralin.timer;

import static net.garralin.timer.AppHost.click;
import static net.garralin.timer.AppHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.CircularCountdown;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;
import net.garralin.timer.alarm2.AlertDatabase;
import net.garralin.timer.alarm2.AlertItem;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** AlarmPlayer's one player outlives a test, so a ring left going is stopped. */
    @After
    public void stopRinging() {
        // Going through send also runs the services, so the clear is handled before the next test
        // starts.
        send("net.garralin.timer.CMD_CLEAR", null);
    }
    /**
     * Looks up a posted notification by id through the shadowed NotificationManager; the dismiss
     * and missed-ring checks rely on it giving null when that notification is gone.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** Taps a button of the ringing notification's own view. */
    private void tapNotification(int id) {
        // The content view is a RemoteViews, so it is inflated into a throwaway FrameLayout to get
        // real buttons. id names the button, while the notification is the ringing one, 70721.
        // idle(0) then runs what the click posted.
        ViewGroup parent = new FrameLayout(host.app);
        notification(70721).contentView.apply(host.app, parent).findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void aPresetRingsSnoozesAndIsDismissed() throws Exception {
        MainActivity activity = AppHost.startApp();
        // Tapping the timer selector and then the first preset row starts the egg preset, and
        // runServices hands its CMD_ADD to the service.
        click(activity.getWindow().getDecorView(), R.id.tvTimerSelect);
        ((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layoutTimeSetList))
                .getChildAt(0).performClick();
        host.runServices();
        String egg = activity.getString(R.string.egg_full);

        // The fired alarm arrives as CMD_EXPIRE. It sets the timer's state to 4, moves one alert
        // to the expired list, plays the first player, takes a wake lock and posts a max-priority
        // coloured notification titled with the preset name.
        assertTrue(host.fireAlarm(50721));
        assertEquals("net.garralin.timer.CMD_EXPIRE", host.runServices().getAction());
        assertEquals(4, new TimerDao(host.app).findTimer(egg).state);
        assertEquals(1, new AlertDatabase(host.app).getExpiredAlerts().size());
        assertTrue(host.players.get(0).isPlaying());
        assertNotNull(shadowOf(host.app.getSystemService(android.os.PowerManager.class)).getLatestWakeLock());
        Notification ringing = notification(70721);
        assertEquals(egg + activity.getString(R.string.noti_msg), ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getColor(R.color.notification_color), ringing.color);
        assertEquals(Notification.PRIORITY_MAX, ringing.priority);

        // Snooze stops the sound and sets the alarm keyed 50722 five minutes after the expired
        // alert's own time, not after now: an alert at 12:00:00 snoozes to 12:05:00.
        tapNotification(R.id.tvSnooze);
        assertEquals("net.garralin.timer.CMD_SNOOZE", host.runServices().getAction());
        assertFalse(host.players.get(0).isPlaying());
        AlertItem expired = new AlertDatabase(host.app).getExpiredAlerts().get(0);
        assertEquals(expired.alertTime + 5 * 60 * 1000L, host.alarmTime(50722));

        // The snoozed ring plays on a second player in host.players rather than restarting the
        // first.
        assertTrue(host.fireAlarm(50722));
        host.runServices();
        assertTrue(host.players.get(1).isPlaying());

        // Dismiss clears the sound, the timer row, the ringing notification and the running list
        // in MainActivity; idle(0) lets the list update posted after the clear run.
        tapNotification(R.id.tvDismiss);
        assertEquals("net.garralin.timer.CMD_CLEAR", host.runServices().getAction());
        idle(0);
        assertFalse(host.players.get(1).isPlaying());
        assertNull(new TimerDao(host.app).findTimer(egg));
        assertNull(notification(70721));
        assertEquals(0, ((ListView) activity.findViewById(R.id.layoutTimerRunTime)).getAdapter().getCount());
    }

    /**
     * Starts NotiService with a command, type 1 as the timer tests use, and the item title, then
     * runs it at once; title is null for commands such as CMD_CLEAR that name no item.
     */
    private void send(String action, String title) {
        host.app.startService(new Intent(host.app, NotiService.class).setAction(action).putExtra("type", 1).putExtra("title", title));
        host.runServices();
    }

    @Test
    public void itemsDueWithin500msOfTheFirstRingTogether() {
        // A is due at 60000 ms, B 300 ms after A and C 800 ms after A. Only items within 500 ms of
        // the first one join its ring, so the next alerts hold A and B and the single alarm is set
        // for A. Adding them as C, B, A shows the list is ordered by due time, not by arrival.
        long now = System.currentTimeMillis();
        host.storeRunningTimer("A", 60000, now);
        host.storeRunningTimer("B", 60300, now);
        host.storeRunningTimer("C", 60800, now);
        send("net.garralin.timer.CMD_ADD", "C");
        send("net.garralin.timer.CMD_ADD", "B");
        send("net.garralin.timer.CMD_ADD", "A");

        ArrayList<AlertItem> next = new AlertDatabase(host.app).getNextAlerts();
        assertEquals(2, next.size());
        assertEquals("A", next.get(0).title);
        assertEquals("B", next.get(1).title);
        assertEquals(now + 60000, host.alarmTime(50721));
    }

    @Test
    public void unansweredRingsSnoozeOnTheGridThenEndAsMissed() throws Exception {
        host.storeRunningTimer("Tea", 60000, System.currentTimeMillis());
        send("net.garralin.timer.CMD_ADD", "Tea");
        host.fireAlarm(50721);
        host.runServices();
        // Snoozes are counted from this first alert time.
        long alert = new AlertDatabase(host.app).getExpiredAlerts().get(0).alertTime;

        // Each unanswered ring snoozes onto a five-minute grid from the first alert: 5, 10 and 15
        // minutes after it for rings 1 to 3, not five minutes after each ring ends.
        for (int ring = 1; ring <= 3; ring++) {
            idle(30000); // the ring time passes unanswered
            assertEquals(alert + ring * 5 * 60 * 1000L, host.alarmTime(50722));
            host.fireAlarm(50722);
            host.runServices();
        }
        // When the third snoozed ring also goes unanswered the item ends. The timer and expired
        // alert are gone, a missed notification under 70722 replaces the ringing one, and the
        // title is kept in the miss_notification pref.
        idle(30000);

        assertNull(new TimerDao(host.app).findTimer("Tea"));
        assertTrue(new AlertDatabase(host.app).getExpiredAlerts().isEmpty());
        assertNull(notification(70721));
        assertEquals("Tea", notification(70722).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tea", CommFuncs.getPrefs(host.app).getString("miss_notification", ""));
    }

    @Test
    public void underTenSecondsTheServiceItselfExpiresTheItem() {
        // A 5 s timer gets no system alarm, so alarmTime gives -1. The service expires it from
        // work on the looper instead, which idle(5000) reaches.
        host.storeRunningTimer("Egg", 5000, System.currentTimeMillis());
        send("net.garralin.timer.CMD_ADD", "Egg");
        assertEquals(-1, host.alarmTime(50721));

        idle(5000);
        assertEquals("net.garralin.timer.CMD_EXPIRE", host.runServices().getAction());
        assertEquals("Egg", new AlertDatabase(host.app).getExpiredAlerts().get(0).title);
    }

    @Test
    public void aDeletedShortTimerNoLongerExpiresNorRingsTheNextOne() {
        // Tea is added first and holds the alarm. Adding Egg, due sooner, and then deleting it
        // must leave nothing to expire at 5 s and the alarm still on Tea at now + 120000.
        long now = System.currentTimeMillis();
        host.storeRunningTimer("Egg", 5000, now);
        host.storeRunningTimer("Tea", 120000, now);
        send("net.garralin.timer.CMD_ADD", "Tea");
        send("net.garralin.timer.CMD_ADD", "Egg");
        send("net.garralin.timer.CMD_DEL", "Egg");

        idle(5000);
        host.runServices();
        assertTrue(new AlertDatabase(host.app).getExpiredAlerts().isEmpty());
        assertEquals(now + 120000, host.alarmTime(50721));
    }

    /** Stores timers A and B, due ten seconds apart, and rings A. */
    private void ringAOfTwo() throws Exception {
        // B is due 10 s after A, far outside the 500 ms window, so firing 50721 rings A alone; the
        // same key is fired again later to ring B.
        long now = System.currentTimeMillis();
        host.storeRunningTimer("A", 60000, now);
        host.storeRunningTimer("B", 70000, now);
        send("net.garralin.timer.CMD_ADD", "A");
        send("net.garralin.timer.CMD_ADD", "B");
        host.fireAlarm(50721);
        host.runServices();
    }

    @Test
    public void aSecondRingWithTheScreenOffReleasesTheFirstScreenLock() throws Exception {
        // With the screen reported off, the ring of A takes a wake lock that stays held.
        shadowOf(host.app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ringAOfTwo();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());

        // Firing again rings B, whose new lock must be held while A's is released, so the first
        // lock is not left behind.
        host.fireAlarm(50721);
        host.runServices();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withNoRingTimeTheSoundPlaysUntilAnswered() throws Exception {
        // The ring-time choice is stored as its radio button id; rbAlarm_none sets no ring limit.
        CommFuncs.getPrefs(host.app).edit().putInt("index_ring_time", R.id.rbAlarm_none).apply();
        host.storeRunningTimer("Tea", 60000, System.currentTimeMillis());
        send("net.garralin.timer.CMD_ADD", "Tea");
        host.fireAlarm(50721);
        host.runServices();

        // Ten minutes later the first player still plays: without a ring time nothing stops or
        // snoozes it.
        idle(10 * 60 * 1000L);
        assertTrue(host.players.get(0).isPlaying());
    }

    @Test
    public void aSoundThatFailsToLoadLeavesNoPlayerInTheWayOfTheNextRing() throws Exception {
        // The user's own sound is a temp file, and ShadowMediaPlayer is told to fail its data
        // source with an IOException, so A's ring cannot load it; reading it also needs the
        // storage permission granted below.
        File song = File.createTempFile("song", ".mp3");
        CommFuncs.getPrefs(host.app).edit().putInt("index_alarm", R.string.alarm_user).putString("alarm_path", song.getPath()).apply();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.fromFile(song)), new IOException("unreadable"));
        ringAOfTwo();

        // After switching to a built-in effect, B's ring must still start a player that plays (the
        // last one created), so the failed player from A does not block it.
        CommFuncs.getPrefs(host.app).edit().putInt("index_alarm", R.string.effect_1).apply();
        host.fireAlarm(50721);
        host.runServices();
        assertTrue(host.players.get(host.players.size() - 1).isPlaying());
    }

    @Test
    public void afterARebootOverdueItemsRing() {
        // Egg started 20 s ago with a 10 s run, so it was due 10 s ago. Its alert goes straight
        // into the next-alert table with that past time, as if left there across a restart.
        long now = System.currentTimeMillis();
        host.storeRunningTimer("Egg", 10000, now - 20000);
        Timer overdue = new TimerDao(host.app).findTimer("Egg");
        overdue.alertTime = now - 10000;
        new AlertDatabase(host.app).insertNext(overdue);

        // idle(0) delivers the boot broadcast, and runServices then handles the command it starts.
        // That command moves the overdue item to expired, plays it and posts the ringing
        // notification.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        host.runServices();

        assertTrue(new AlertDatabase(host.app).getNextAlerts().isEmpty());
        assertEquals("Egg", new AlertDatabase(host.app).getExpiredAlerts().get(0).title);
        assertTrue(host.players.get(0).isPlaying());
        assertNotNull(notification(70721));
    }

    @Test
    public void dismissTurnsARungOnceAlarmOff() throws Exception {
        // This builds a one-time alarm an hour from now. timeOfDay counts milliseconds since
        // midnight, so 14:30 gives (14 * 60 + 30) * 60000 = 52,200,000, and onceDate is that day's
        // midnight.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        Alarm alarm = new Alarm();
        alarm.timeOfDay = (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) * 60000L;
        alarm.onceDate = AppHost.midnight(at).getTimeInMillis();
        alarm.enabled = 1;
        AlarmDatabase store = new AlarmDatabase(host.app);
        store.insertAlarm(alarm);
        // The alarm is named by its stored id with type 2, unlike the type 1 timer commands sent
        // through send.
        host.app.startService(new Intent(host.app, NotiService.class).setAction("net.garralin.timer.CMD_ADD").putExtra("type", 2).putExtra("id", alarm.id));
        host.runServices();
        host.fireAlarm(50721);
        host.runServices();

        // Clearing a rung once-alarm sets enabled to 0 and moves onceDate to the value at holds
        // one day later.
        send("net.garralin.timer.CMD_CLEAR", null);
        Alarm rung = store.getAlarmById(alarm.id);
        assertEquals(0, rung.enabled);
        at.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(at.getTimeInMillis(), rung.onceDate);
    }

    /** The windows that hold the countdown widget. */
    private List<View> overlays() {
        // Walks the views held by the shadowed WindowManager and keeps only those containing
        // ccTimer, so other windows are not counted.
        ShadowWindowManagerImpl windowManager = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        List<View> widgets = new ArrayList<>();
        for (View view : windowManager.getViews())
            if (view.findViewById(R.id.ccTimer) != null)
                widgets.add(view);
        return widgets;
    }

    @Test
    public void theWidgetCountsDownWithinItsLeadTimeAndHidesWhileTheAppIsOpen() {
        // The widget needs both the stored overlay choice and the system overlay permission.
        CommFuncs.getPrefs(host.app).edit().putBoolean("permission_overlay", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        host.storeRunningTimer("Tea", 5 * 60 * 1000L, now);
        // Egg, half run, rings 300 ms after Tea: the widget follows the earlier Tea
        host.storeRunningTimer("Egg", 10 * 60 * 1000L + 300, now - 5 * 60 * 1000L);
        send("net.garralin.timer.CMD_ADD", "Tea");
        send("net.garralin.timer.CMD_ADD", "Egg");
        send("net.garralin.timer.CMD_WIDGET", null);

        // One overlay follows Tea. Its remaining time is five minutes within a 1 s tolerance, and
        // its progress is near 0 because Tea has just started.
        assertEquals(1, overlays().size());
        CircularCountdown countdown = (CircularCountdown) overlays().get(0).findViewById(R.id.ccTimer);
        assertEquals(now + 5 * 60 * 1000L - System.currentTimeMillis(), countdown.remainingMillis, 1000);
        assertEquals(0, countdown.progress, 0.01);

        // Opening MainActivity and running the services hides the widget.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        host.runServices();
        assertTrue(overlays().isEmpty());
        // Pausing, stopping and destroying the activity brings the widget back once the services
        // run.
        app.pause().stop().destroy();
        host.runServices();
        assertEquals(1, overlays().size());

        // A screen-off broadcast removes the widget again.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void outsideItsLeadTimeTheWidgetComesBackByAlarm() throws Exception {
        CommFuncs.getPrefs(host.app).edit().putBoolean("permission_overlay", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        // Tea is due in 30 minutes, outside the widget's lead time, so no overlay shows. Instead
        // an alarm keyed 50723 is set 20 minutes from now, 10 minutes before Tea is due.
        host.storeRunningTimer("Tea", 30 * 60 * 1000L, now);
        send("net.garralin.timer.CMD_ADD", "Tea");
        send("net.garralin.timer.CMD_WIDGET", null);

        assertTrue(overlays().isEmpty());
        assertEquals(now + 20 * 60 * 1000L, host.alarmTime(50723));
        // Firing that alarm starts CMD_WIDGET; the intent is only read here, not run.
        host.fireAlarm(50723);
        assertEquals("net.garralin.timer.CMD_WIDGET", shadowOf(host.app).getNextStartedService().getAction());
    }
}
