/*
 * Schedules and cancels expiry alarms that reach NotiReceiver as CMD_EXPIRE broadcasts, keyed by
 * request code. Request code 50721 with less than ten seconds to go is the exception: it uses a
 * Handler delay instead. That pending state is kept in the "req_alarm_handler" preference so
 * isAlarmScheduled can see it, and expireRunnable then starts NotiService directly. scheduleAlarm
 * checks isAlarmScheduled and calls cancelAlarm before setting anything, so a new schedule for a
 * code replaces the earlier one.
 */
package net.garralin.timer.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import net.garralin.timer.NotiReceiver;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.Utils.CommFuncs;

public class AlarmScheduler {
    private final String tag = "SysAlarmMgr";
    private Context context = null;
    /**
     * A Handler built with no looper binds to the looper of the thread that creates this object,
     * so expireRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs when a short delay ends. It clears the flag first so isAlarmScheduled no longer reports
     * a pending expiry, cancels any system alarm left for 50721, and sends NotiService the same
     * am_type extra a broadcast would carry.
     */
    final private Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = CommFuncs.getPrefs(context).edit();
            editor.putBoolean("req_alarm_handler", false);
            editor.apply();

            cancelAlarm(50721);

            Intent service = new Intent(context, NotiService.class);
            service.setAction("net.garralin.timer.CMD_EXPIRE");
            service.putExtra("am_type", 50721);
            AppLog.debug(tag, "setAlarmManager 10초 미만 -> post delay 만기");
            context.startService(service);
        }
    };

    AlarmScheduler(Context context) {
        this.context = context;
    }

    void cancelAlarm(int requestCode) {
        AppLog.debug(tag, "clearAlarmManager type = " + requestCode);

        Intent broadcastIntent = new Intent(context, NotiReceiver.class);
        broadcastIntent.setAction("net.garralin.timer.CMD_EXPIRE");
        // The lookup matches the PendingIntent made in scheduleAlarm because component, action and
        // request code are equal; intent matching ignores extras, so the missing am_type does not
        // matter. If none exists, FLAG_UPDATE_CURRENT creates one, which is then cancelled as
        // well.
        PendingIntent sysPendingIntent = PendingIntent.getBroadcast(context, requestCode, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(sysPendingIntent);
        // Cancelling the PendingIntent itself, not only the alarm, makes the later FLAG_NO_CREATE
        // lookup in isAlarmScheduled return null.
        sysPendingIntent.cancel();

        // A short-delay expiry for 50721 lives on the handler, so it is dropped here as well.
        if (requestCode == 50721) {
            handler.removeCallbacks(expireRunnable);
            CommFuncs.getPrefs(context).edit().putBoolean("req_alarm_handler", false).apply();
        }
    }

    void scheduleAlarm(int requestCode, long scheduleTime, long currentTime) {

        // Times already in the past are dropped without any action. An equal time passes, and for
        // 50721 it is posted with zero delay.
        if (scheduleTime >= currentTime) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent broadcastIntent = new Intent(context, NotiReceiver.class);
            broadcastIntent.setAction("net.garralin.timer.CMD_EXPIRE");
            broadcastIntent.putExtra("am_type", requestCode);
            // An existing intent, or a pending short-delay expiry, is cancelled first so that the
            // new schedule replaces it.
            if (isAlarmScheduled(requestCode)) {
                cancelAlarm(requestCode);
            }

            // Example: for 50721 with scheduleTime - currentTime = 4000 ms, expireRunnable runs
            // after 4 s. With 10000 ms or more, or with any other code, the alarm goes to
            // AlarmManager.
            if (requestCode == 50721 && (scheduleTime - currentTime < 10000)) {
                // 10초 미만의 경우 post delay 활용
                AppLog.debug(tag, "setAlarmManager 10초 미만 요청");
                SharedPreferences.Editor editor = CommFuncs.getPrefs(context).edit();
                editor.putBoolean("req_alarm_handler", true);
                editor.apply();
                // Removing first keeps at most one delayed expiry queued, even when cancelAlarm
                // was skipped because the flag was not set.
                handler.removeCallbacks(expireRunnable);
                handler.postDelayed(expireRunnable, (scheduleTime - currentTime));
            } else {
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this code, so the
                // am_type extra of this new intent is the one delivered.
                PendingIntent fullPendingIntent = PendingIntent.getBroadcast(context, requestCode, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // On Lollipop and later the alarm is set as an alarm clock, with the same
                // broadcast also given as its show intent; older versions use an exact RTC wakeup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmManager.AlarmClockInfo alInfo = new AlarmManager.AlarmClockInfo(scheduleTime, fullPendingIntent);
                    alarmManager.setAlarmClock(alInfo, fullPendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, fullPendingIntent);
                }
            }
            AppLog.debug(tag, "setAlarmManager type = " + requestCode + ", time = " + CommFuncs.formatFullDate(scheduleTime));
        }
    }

    /**
     * Returns true when the handler flag is set for 50721, or when a matching broadcast
     * PendingIntent exists. FLAG_NO_CREATE returns null instead of creating one, and the extra
     * added below does not affect matching.
     */
    boolean isAlarmScheduled(int requestCode) {
        Intent broadcastIntent = new Intent(context, NotiReceiver.class);
        broadcastIntent.setAction("net.garralin.timer.CMD_EXPIRE");
        broadcastIntent.putExtra("am_type", requestCode);
        boolean handlerRequested = CommFuncs.getPrefs(context).getBoolean("req_alarm_handler", false);
        return (requestCode == 50721 && handlerRequested)
                || PendingIntent.getBroadcast(context, requestCode, broadcastIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
