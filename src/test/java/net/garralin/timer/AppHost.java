package net.garralin.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.garralin.timer.Service.NotiService;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.alarm2.TimerDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Robolectric only records: runs the started services in one NotiService,
 * fires scheduled alarms, moves the clock, plays animations and media.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<NotiService> service = null;

    /** A device that plays any file; players lists the ones the app made. */
    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports 3,600,000 ms, so a test sound plays for an hour of
                // test clock.
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /** Stores a running timer, as the app does when it starts one. */
    void storeRunningTimer(String title, long restMillis, long startTime) {
        Timer timer = new Timer();
        timer.title = title;
        // Set and rest time are equal, as for a timer that hasn't run yet.
        timer.setTime = timer.restTime = restMillis;
        timer.startTime = timer.createTime = startTime;
        new TimerDao(app).insertTimer(timer);
    }

    /** Hands every recorded startService intent to the one running NotiService; returns the last. */
    Intent runServices() {
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A single service instance is created on first use and kept, so its state carries
            // across intents.
            if (service == null)
                service = Robolectric.buildService(NotiService.class).create();
            service.get().onStartCommand(intent, 0, 1);
            last = intent;
        }
        // null when nothing was started.
        return last;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /** Sends the alarm scheduled with this request code, as the AlarmManager would at its time. */
    boolean fireAlarm(int requestCode) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(requestCode);
        if (alarm == null)
            return false;
        // Delivers the alarm's PendingIntent, then lets the work it posts run.
        alarm.operation.send();
        idle(0);
        return true;
    }

    long alarmTime(int requestCode) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(requestCode);
        // -1 when nothing is scheduled under that code.
        return alarm == null ? -1 : alarm.getTriggerAtMs();
    }

    /** Starts the app from the launcher and lets its delayed setup run. */
    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms of looper time lets setup posted with a delay run.
        idle(200);
        return activity;
    }

    static void idle(long millis) {
        // Advances the main looper clock by millis and runs tasks due by then. 0 runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the view's animation to its end, as the screen's frames would: Robolectric draws none. */
    static void finishAnimation(View view) {
        Animation animation = view.getAnimation();
        View parent = (View) view.getParent();
        // An animation must be initialized with sizes before getTransformation works.
        animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
        long start = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(start, new Transformation());
        // The second call, at start plus the duration, brings the animation to its end state.
        animation.getTransformation(start + animation.getDuration(), new Transformation());
    }

    /** The calendar's day at midnight. */
    static Calendar midnight(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static void click(View root, int... ids) {
        for (int id : ids)
            root.findViewById(id).performClick();
    }
}
