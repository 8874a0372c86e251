/*
 * Runs as a started Android service that keeps two reminder queues in AlertDatabase: a "next"
 * queue of reminders due at the earliest upcoming time, and an "expired" queue of reminders that
 * are ringing now. It drives sound, snooze, notifications and an overlay widget from those queues.
 * onStartCommand routes each action to a cmd method. Alarm and timer edits rebuild the next queue
 * through updateNextAlarm, which schedules id 50721 for the earliest future alert. An expiry with
 * am_type 50721 moves the next queue into the expired queue, starts the sounds, takes a wake lock
 * and posts ringRepeater. ringRepeater calls cmdSnooze, which books the 50722 snooze. Each 50722
 * expiry replays the sounds and posts the repeater again, until the ring count (kept in ringCount
 * and in the "ring_count" preference) runs out and the reminders become missed.
 */
package net.garralin.timer.Service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.garralin.timer.R;
import net.garralin.timer.Utils.AlarmPlayer;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;
import net.garralin.timer.alarm2.AlertDatabase;
import net.garralin.timer.alarm2.AlertItem;
import net.garralin.timer.alarm2.TimerDao;
import net.garralin.timer.alarm2.Timer;

public class NotiService extends Service {
    private final String logTag = "NotiService";

    private CommFuncs timeUtils = new CommFuncs();
    /**
     * These collaborators stay null until onCreate builds them, so every cmd method and receiver
     * assumes onCreate has already run.
     */
    private AlarmDatabase alarmStore = null;
    private TimerDao timerStore = null;
    private AlertDatabase reminderQueue = null;
    private WidgetOverlay widgetHelper = null;
    private AlarmScheduler alarmScheduler = null;
    private NotiManager notiManager = null;
    private AlarmPlayer alarmPlayer = null;

    public NotiService() {
    }

    /**
     * The no-argument Handler binds to the thread that creates the service, which is the main
     * thread. ringRepeater and wakeLockReleaser therefore run on the same thread as onStartCommand
     * and read the same fields.
     */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents sent with startService are handled, so any attempt to bind fails with this
        // exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(logTag, "OnCreate");

        alarmStore = new AlarmDatabase(this);
        timerStore = new TimerDao(this);
        reminderQueue = new AlertDatabase(this);
        alarmPlayer = new AlarmPlayer(this);
        // The order matters: reminderQueue, alarmScheduler and timerStore must exist before
        // widgetHelper and notiManager, because they are passed into those constructors.
        alarmScheduler = new AlarmScheduler(this);
        widgetHelper = new WidgetOverlay(this, alarmScheduler, reminderQueue, timerStore);
        notiManager = new NotiManager(this, reminderQueue);

        // Screen on and off broadcasts reach only receivers registered at runtime, so the receiver
        // is registered here and unregistered in onDestroy.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenStateFilter);

        // This must come after notiManager and widgetHelper are built, because applySettings
        // writes into both of them.
        applySettings("all");
    }

    @Override
    public void onDestroy() {
        // This pairs with registerReceiver in onCreate. Leaving it out would leak the receiver
        // when the service is destroyed.
        unregisterReceiver(screenReceiver);

        if (alarmPlayer != null) alarmPlayer.stopAlarm(null);

        AppLog.debug(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        // A sticky service restarted by the system receives a null intent. That case, and an
        // intent with no action, both fall through to the START_STICKY branch, which restores
        // state from the queues.
        if (intent!=null) action = intent.getAction();

        if (action == null) action = "START_STICKY";

        AppLog.debug(logTag, "onStartCommand Action = " + action);

        // One timestamp is taken per command, so every step of that command compares alert times
        // against the same moment.
        long currentTime = System.currentTimeMillis();

        // An action that matches no case is ignored. The cmd methods that read extras without a
        // null check are reached only through a non-null action, which comes from a non-null
        // intent.
        switch (action) {
            case "net.garralin.timer.CMD_ADD":
                cmdAdd(intent, currentTime);
                break;
            case "net.garralin.timer.CMD_UPDATE":
                cmdUpdate(intent, currentTime);
                break;
            case "net.garralin.timer.CMD_DEL":
                cmdDel(intent, currentTime);
                break;
            case "net.garralin.timer.CMD_WIDGET":
                cmdWidget(intent, currentTime);
                break;
            case "net.garralin.timer.CMD_SETTING":
                cmdSetting(intent);
                break;
            case "net.garralin.timer.CMD_SNOOZE":
                cmdSnooze(currentTime);
                break;
            case "net.garralin.timer.CMD_CLEAR":
                cmdClear(currentTime);
                break;
            case "net.garralin.timer.CMD_EXPIRE":
                cmdExpire(intent, currentTime);
                break;
            case "START_STICKY":
                cmdStartSticky(currentTime);
                break;
            default:
                break;
        }

        // With START_STICKY, the system recreates a killed service and hands it a null intent,
        // which lands in cmdStartSticky.
        return START_STICKY;
    }

    /**
     * ringInterval is the delay before ringRepeater ends a ring. A value of 0 or less turns off
     * the automatic snooze cycle, and the sound plays until someone answers it.
     */
    private long ringInterval;
    private int maxRingCount = 3;
    /**
     * ringCount is the number of snoozes still left. It is copied into the "ring_count" preference
     * whenever ringInterval is positive, and ringRepeater reloads it from there, so the count
     * survives a service restart.
     */
    private int ringCount = 3;
    /**
     * snoozeInterval is the spacing between the snooze points that cmdSnooze schedules after the
     * original alert time.
     */
    private long snoozeInterval;

    /**
     * A missing "type" extra means nothing is reloaded. The type values applySettings understands
     * are "ring_time", "widget", "startTime" and "all".
     */
    private void cmdSetting(Intent intent) {
        if (intent!=null) {
            String type = intent.getStringExtra("type");

            if (type != null) {
                AppLog.debug(logTag, "cmdSetting type = " + type);

                applySettings(type);
            }
        }
    }

    /**
     * cmdAdd deletes the item from the next queue before rebuilding. This matters because
     * updateNextAlarm keeps the old queue when no new time is earlier, so a time that moved later
     * would otherwise linger in the queue.
     */
    private void cmdAdd(Intent intent, long currentTime) {
        int iType = intent.getIntExtra("type", 0);

        AppLog.debug(logTag, "cmdAdd type = " + iType);

        AlertItem reminder = findReminder(intent);
        // The item is removed from the next queue before the rebuild, so its old alert time does
        // not stay there. updateNextAlarm then adds it back with its new time if it is due.
        reminderQueue.deleteNext(reminder);

        updateNextAlarm(currentTime);

        //자료가 없으면
        if (reminderQueue.getNextCount() <= 0) {
            alarmScheduler.cancelAlarm(50721);
            alarmScheduler.cancelAlarm(50723);
        }

        if (reminder!=null) {
            // The alert time is recomputed only so the toast can show the time until the next
            // ring. The queue was already rebuilt by updateNextAlarm.
            if (reminder.type == AlertItem.ALARM) {
                ((Alarm) reminder).computeNextTrigger(currentTime);
            } else if (reminder.type == AlertItem.TIMER) {
                ((Timer) reminder).tick(currentTime);
            }

            // An alertTime of 0 or less means no upcoming ring was found for the item, so no toast
            // is shown.
            if (reminder.alertTime > 0) {
                timeUtils.showToastAfterTime(this, iType, currentTime, reminder.alertTime);
            }
        }
    }

    /**
     * The preferences store the ids of the selected radio buttons, and the R.id defaults stand for
     * the choices used before any selection. CommFuncs turns each stored id into a delay or a
     * count.
     */
    private void applySettings(String type) {
        SharedPreferences preferences = CommFuncs.getPrefs(this);

        if (type.equals("ring_time") || type.equals("all"))
        {
            int index_ring_time = preferences.getInt("index_ring_time", R.id.rbAlarm_30s);
            int index_ring_count = preferences.getInt("index_ring_count", R.id.rbRepeat3);
            int index_ring_repeat = preferences.getInt("index_ring_repeat", R.id.rbAlarm_5m);

            ringInterval = timeUtils.getAlarmDelay(index_ring_time, false);
            maxRingCount = timeUtils.getRepeatCount(index_ring_count);
            snoozeInterval = timeUtils.getAlarmDelay(index_ring_repeat, true);

            // The new maximum count and interval are passed on so that notiManager's snooze
            // display matches the cycle the service runs.
            notiManager.setSnoozeState(maxRingCount, ringInterval);
        }

        if (type.equals("widget") || type.equals("all"))
        {
            // This flag gates every updateWidget call in the service. hideOverlay, by contrast, is
            // called in some paths even when the flag is off.
            widgetHelper.active = preferences.getBoolean("permission_overlay", false);
        }

        if (type.equals("startTime") || type.equals("all"))
        {
            int index_widget_time = preferences.getInt("index_widget_time", R.id.rbAlarm_10m);

            widgetHelper.leadTime = timeUtils.getAlarmDelay(index_widget_time, true);
        }
    }

    /**
     * A null list is tolerated. Alarms with an empty or missing title are logged by id instead.
     */
    private void logReminders(ArrayList<AlertItem> items, String prefix) {
        if (items!=null) {
            for (AlertItem item : items) {
                if (item.type == AlertItem.TIMER) {
                    AppLog.debug(this.logTag, prefix + ", 타이머 = " + item.title);
                } else if (item.type == AlertItem.ALARM) {
                    if (item.title == null || item.title.isEmpty()) {
                        AppLog.debug(this.logTag, prefix + ", 알람 = " + item.id);
                    } else {
                        AppLog.debug(this.logTag, prefix + ", 알람 = " + item.title);
                    }
                }
            }
        }
    }

    /**
     * Stops the sound of the given reminder and refreshes the snooze notification. When the
     * expired queue is empty, it also ends the ring cycle: it removes the pending repeater,
     * cancels snooze alarm 50722 and resets ringCount to 0. Callers remove the reminder from the
     * expired queue first, so the size check sees what is left. A null reminder skips only the
     * first part.
     */
    private void showReminder(AlertItem reminder)
    {
        if (reminder instanceof Alarm) {
            Alarm alarm = (Alarm)reminder;

            // Alarm sounds are keyed as "Alarm" plus the id, and timer sounds by title, the same
            // keys that cmdExpire and cmdStartSticky pass to startAlarm.
            alarmPlayer.stopAlarm("Alarm" + alarm.id);
            notiManager.updateSnooze(ringCount);
        } else if (reminder instanceof Timer) {
            Timer timer = (Timer)reminder;

            alarmPlayer.stopAlarm(timer.title);
            notiManager.updateSnooze(ringCount);
        }

        if (reminderQueue.getExpiredAlerts().size() <= 0) {
            if (ringInterval > 0) handler.removeCallbacks(ringRepeater);

            alarmScheduler.cancelAlarm(50722);

            if (ringInterval > 0)
            {
                // This write happens only when ringInterval is positive, just as cmdExpire sets
                // ring_count only in that case.
                ringCount = 0;

                SharedPreferences preferences = CommFuncs.getPrefs(this);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putInt("ring_count", ringCount);
                editor.apply();
            }
        }
    }

    /**
     * The "type" extra decides which store is searched. An alarm needs an "id" above 0, and a
     * timer needs a non-empty "title". Anything else, including a null intent, returns null.
     */
    private AlertItem findReminder(Intent intent) {
        AlertItem reminder = null;

        if (intent!=null) {
            int iType = intent.getIntExtra("type", 0);

            if (iType == AlertItem.ALARM) {
                long id = intent.getLongExtra("id", -1);

                if (id > 0) {
                    reminder = alarmStore.getAlarmById(id);
                }
            } else if (iType == AlertItem.TIMER) {
                String title = intent.getStringExtra("title");

                if ((title != null) && (title.length() > 0)) {
                    reminder = timerStore.findTimer(title);
                }
            }
        }

        return reminder;
    }

    /**
     * This runs ringInterval after the sounds start. It stops them, reloads the remaining count
     * from the preference (3 if the key was never written), and hands over to cmdSnooze, which
     * either books the next snooze or marks the reminders as missed.
     */
    private Runnable ringRepeater = new Runnable() {
        @Override
        public void run() {
            if (alarmPlayer != null) alarmPlayer.stopAlarm(null);

            SharedPreferences preferences = CommFuncs.getPrefs(NotiService.this);
            ringCount = preferences.getInt("ring_count", 3);

            // Only stored counts of -1 or above reach cmdSnooze.
            if (ringCount >= 0 || ringCount == -1)
            {
                AppLog.debug(logTag, "playPostRunnable : 현재 울림 횟수 = " + ringCount);

                cmdSnooze(System.currentTimeMillis());
            }
        }
    };

    /**
     * The wake lock is held only while a ring that woke the screen is waiting. Every path that
     * releases it also sets it back to null, which the null checks rely on.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Screen state is read before the lock is taken, because ACQUIRE_CAUSES_WAKEUP turns the
     * screen on. The TargetApi annotation covers isInteractive, which is reached only on LOLLIPOP
     * and later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        boolean bScreenOn;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bScreenOn = pm.isScreenOn();
        } else {
            bScreenOn = pm.isInteractive();
        }

        // A lock still held from an expiry less than 30 s ago is released before it is replaced.
        if (wakeLock != null) wakeLock.release();
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "timer");

        // If the screen was already on, the lock is released right away, since it was needed only
        // to wake the device. ON_AFTER_RELEASE keeps the screen lit for a short time after
        // release.
        wakeLock.acquire();

        handler.removeCallbacks(wakeLockReleaser); //혹시 모를 잠금을 제거

        if (!bScreenOn) //화면이 꺼져 있다면
        {
            handler.postDelayed(wakeLockReleaser, 30000); //30초 아무 조치도 없다면 잠금 해제
        }
        else //이미 켜져 있다면
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The null check is needed because cmdSnooze and cmdClear can release the lock without
     * removing this callback.
     */
    private Runnable wakeLockReleaser = new Runnable() {
        @Override
        public void run() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    };

    /**
     * Example with the first expired alert at 10:00, a snoozeInterval of 5 min and a maxRingCount
     * of 3. A ringCount of 3 books 10:05, 2 books 10:10 and 1 books 10:15. At 0 the reminders are
     * removed and reported as missed. Each snooze is measured from the original alert time, not
     * from now, so late runs do not shift the grid.
     */
    private void cmdSnooze(long currentTime) {
        AppLog.debug(logTag, "cmdSnooze : cur_ring_count = " + ringCount);

        if (alarmPlayer != null) alarmPlayer.stopAlarm(null);

        ArrayList<AlertItem> expire_items = reminderQueue.getExpiredAlerts();
        if (expire_items.size() > 0) {
            AlertItem firstReminder = expire_items.get(0);

            if (ringCount > 0) {
                long snoozeTime = firstReminder.alertTime + snoozeInterval * (maxRingCount - ringCount + 1);

                alarmScheduler.scheduleAlarm(50722, snoozeTime, currentTime);
                notiManager.refreshNotification(true, false, ringCount);
                timeUtils.showToastAfterTime(this, 0, currentTime, snoozeTime);
                AppLog.debug(logTag, "cmdSnooze : 다음 스누즈 설정 및 노티 업데이트");
            }
            else {
                // When no snoozes are left, one-off alarms are switched off, timers are deleted
                // and the expired queue is emptied. Then the ringing notification is replaced by a
                // missed one.
                removeReminders(expire_items);

                notiManager.cancelNotification();
                notiManager.showMissedNotification(expire_items);

                AppLog.debug(logTag, "cmdSnooze : 만료 타이머 삭제 및 부재중 노티 통보 = ");
            }
        }
        else {
            alarmScheduler.cancelAlarm(50722);

            notiManager.cancelNotification();
        }

        // The pending repeater is dropped, so a snooze made by hand is not followed by a second
        // automatic call.
        handler.removeCallbacks(ringRepeater);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        // The pre-decrement stores the new value. After the final round the count reaches -1,
        // which ringRepeater still lets through.
        if (ringInterval > 0) {
            SharedPreferences preferences = CommFuncs.getPrefs(this);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("ring_count", --ringCount);
            editor.apply();
        }
    }

    /**
     * "update" 1 is an on/off change and 2 is a title change; other values do nothing. When a
     * reminder is switched off, it leaves the expired queue before showReminder runs, so its sound
     * stops and the cycle ends if nothing else is ringing.
     */
    private void cmdUpdate(Intent intent, long currentTime) {
        AppLog.debug(this.logTag, "cmdUpdate ");

        AlertItem reminder = findReminder(intent);

        int iUpdate = intent.getIntExtra("update", 0);

        switch (iUpdate) {
            case 1:
                boolean bOn = intent.getBooleanExtra("on", false);

                if (!bOn) {
                    reminderQueue.deleteExpire(reminder);

                    showReminder(reminder);
                }

                reminderQueue.deleteNext(reminder);

                updateNextAlarm(currentTime);

                //자료가 없으면
                if (reminderQueue.getNextCount() <= 0) {
                    alarmScheduler.cancelAlarm(50721);
                    alarmScheduler.cancelAlarm(50723);
                }

                break;
            case 2:
                reminderQueue.updateTitle(reminder);

                // The snooze notification is refreshed only when the renamed reminder is ringing
                // now.
                if (reminderQueue.existsInExpire(reminder)) {
                    notiManager.updateSnooze(ringCount);
                }

                break;
        }
    }

    /**
     * Stops everything at once: sound, repeater, snooze alarm, wake lock and overlay. It resets
     * the count and cancels both notifications. It then removes the expired reminders (one-off
     * alarms are switched off and timers are deleted) and broadcasts the REQ_OFF action.
     */
    private void cmdClear(long currentTime) {
        AppLog.debug(logTag, "cmdClear");

        if (alarmPlayer != null) alarmPlayer.stopAlarm(null);

        if (ringInterval > 0) handler.removeCallbacks(ringRepeater);

        alarmScheduler.cancelAlarm(50722);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (widgetHelper.active) widgetHelper.hideOverlay();

        if (ringInterval > 0) {
            ringCount = 0;

            SharedPreferences preferences = CommFuncs.getPrefs(this);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("ring_count", ringCount);
            editor.apply();
        }

        notiManager.cancelNotification();
        notiManager.cancelMissedNotification();

        removeReminders(reminderQueue.getExpiredAlerts());

        Intent divertIntent = new Intent();

        divertIntent.setAction("net.garralin.timer.REQ_OFF");
        sendBroadcast(divertIntent);

        // The widget is redrawn last, after the expired timers have been deleted from timerStore.
        if (widgetHelper.active) widgetHelper.updateWidget(currentTime);
    }

    /**
     * The reminder leaves its store (alarms by id, timers by title) and both queues before its
     * sound is stopped. The rebuild runs even when no reminder was found.
     */
    private void cmdDel(Intent intent, long currentTime) {
        AppLog.debug(this.logTag, "cmdDel");

        AlertItem reminder = findReminder(intent);

        if (reminder!=null) {
            if (reminder instanceof Alarm) {
                Alarm alarm = (Alarm) reminder;
                alarmStore.deleteAlarm(alarm.id);
            } else if (reminder instanceof Timer) {
                Timer timer = (Timer) reminder;
                timerStore.deleteTimer(timer.title);
            }

            reminderQueue.deleteExpire(reminder);
            reminderQueue.deleteNext(reminder);

            showReminder(reminder);
        }

        updateNextAlarm(currentTime);

        if (reminderQueue.getNextCount() <= 0) {
            alarmScheduler.cancelAlarm(50721);
            alarmScheduler.cancelAlarm(50723);
        }
    }

    /**
     * Rebuilds the next queue from collectDueReminders. With no future items, the old queue and
     * its alarm stay. Example: the queue holds 08:00. A new earliest time of 08:00 adds only the
     * items that are not duplicates. 07:30 replaces the queue and reschedules. 09:00 changes
     * nothing, because there is no branch for a later time.
     */
    private void updateNextAlarm(long currentTime) {
        ArrayList<AlertItem> nextTarget = collectDueReminders(currentTime);
        ArrayList<AlertItem> oldNextTarget = reminderQueue.getNextAlerts();

        if (nextTarget.size() > 0) {
            if (oldNextTarget.size() > 0) {
                AlertItem new_tick_item = nextTarget.get(0);
                AlertItem old_tick_item = oldNextTarget.get(0);

                if (new_tick_item.alertTime == old_tick_item.alertTime) {
                    for (AlertItem item : nextTarget) {
                        if (!item.isDuplicateOf(oldNextTarget)) {
                            reminderQueue.insertNext(item);
                        }
                    }

                    // A 50721 alarm that is already pending for this same time is left untouched.
                    // Only a missing one is scheduled.
                    if (!alarmScheduler.isAlarmScheduled(50721)) { //이미 설정된 알람이 없다면
                        AppLog.debug(logTag, "updateNextAlarm() 울림1 시간 = " + CommFuncs.formatFullDate(new_tick_item.alertTime) + ", 현재 시간 = " + CommFuncs.formatFullDate(currentTime));

                        alarmScheduler.scheduleAlarm(50721, new_tick_item.alertTime, currentTime);
                    }
                } else if (new_tick_item.alertTime < old_tick_item.alertTime) {
                    reminderQueue.clearNext();

                    for (AlertItem item : nextTarget) {
                        reminderQueue.insertNext(item);
                    }

                    AppLog.debug(logTag, "updateNextAlarm() 울림2 시간 = " + CommFuncs.formatFullDate(new_tick_item.alertTime) + ", 현재 시간 = " + CommFuncs.formatFullDate(currentTime));
                    alarmScheduler.scheduleAlarm(50721, new_tick_item.alertTime, currentTime);
                }
            } else {
                for (AlertItem item : nextTarget) {
                    reminderQueue.insertNext(item);
                }

                AlertItem new_tick_item = nextTarget.get(0);
                AppLog.debug(logTag, "updateNextAlarm() 울림3 시간 = " + CommFuncs.formatFullDate(new_tick_item.alertTime) + ", 현재 시간 = " + CommFuncs.formatFullDate(currentTime));

                alarmScheduler.scheduleAlarm(50721, new_tick_item.alertTime, currentTime);
            }
        }
    }

    /**
     * The "on" extra defaults to true. Showing the widget also requires the active flag, while
     * hiding it always happens.
     */
    private void cmdWidget(Intent intent, long currentTime) {
        AppLog.debug(logTag, "cmdWidget");

        if (intent!=null) {
            boolean bOn = intent.getBooleanExtra("on", true);

            if (bOn) {
                if (widgetHelper.active)
                    widgetHelper.updateWidget(currentTime);
            } else {
                widgetHelper.hideOverlay();
            }
        }
    }

    /**
     * Gathers the enabled alarms and running timers and recomputes each alert time against now. It
     * keeps only the strictly future ones and sorts them, then returns the earliest plus any
     * others within 500 ms of it. An empty store gives an empty list. Types other than TIMER and
     * ALARM are dropped by the switch.
     */
    private ArrayList<AlertItem> collectDueReminders(long currentTime) {
        ArrayList<AlertItem> sortResults = new ArrayList<>();

        ArrayList<AlertItem> unsorted = new ArrayList<>();

        unsorted.addAll(alarmStore.getEnabledAlarms());
        unsorted.addAll(timerStore.getRunningTimers());

        for (AlertItem item : unsorted) {
            switch (item.type) {
                case AlertItem.TIMER: //타이머
                    Timer timer_item = (Timer)item;
                    timer_item.tick(currentTime);

                    if (timer_item.alertTime > currentTime) {
                        sortResults.add(item);
                    }
                    break;
                case AlertItem.ALARM: //알람
                    Alarm alarm_item = (Alarm)item;
                    alarm_item.computeNextTrigger(currentTime);

                    if (alarm_item.alertTime > currentTime) {
                        sortResults.add(item);
                    }
                    break;
            }
        }

        ArrayList<AlertItem> cur_tick_items = new ArrayList<>();

        if (sortResults.size() > 0) {
            // The comparator uses < and > rather than subtraction, because alertTime is a long and
            // a difference cast to int could overflow or flip sign.
            Collections.sort(sortResults, new Comparator<AlertItem>() {
                @Override
                public int compare(AlertItem i1, AlertItem i2) {
                    int result;
                    if (i1.alertTime < i2.alertTime) {
                        result = -1;
                    } else if (i1.alertTime > i2.alertTime) {
                        result = 1;
                    } else {
                        result = 0;
                    }

                    return result;
                }
            });

            AlertItem first_tick_item = sortResults.get(0);
            cur_tick_items.add(first_tick_item);

            if (sortResults.size() > 1) { //다른 것도 있다면
                for (int i=1; i<sortResults.size();i++) {
                    AlertItem item_next = sortResults.get(i);

                    // The 500 ms window is measured from the first item, not chained. Items at
                    // .000, .400 and .700 s keep only the first two.
                    if (item_next.alertTime > first_tick_item.alertTime + 500)
                        break;
                    else
                        cur_tick_items.add(item_next);
                }
            }
        }

        return cur_tick_items;
    }

    /**
     * am_type 50721 fires the next queue: it moves those items into the expired queue and starts
     * their sounds. For alarms it records the latest ring time, and for timers it stores state 4.
     * am_type 50722 only replays the sounds of the reminders already expired. Any other value
     * still takes the wake lock and restarts the repeater.
     */
    private void cmdExpire(Intent intent, long currentTime) {
        int iType = intent.getIntExtra("am_type", 0);
        AppLog.debug(logTag, "cmdExpire, am_type = " + iType);

        if (iType == 50721) {
            ArrayList<AlertItem> next_alerts = reminderQueue.getNextAlerts();
            ArrayList<AlertItem> expire_items = reminderQueue.getExpiredAlerts();

            logReminders(next_alerts, "cmdExpire -> 다음 대상 ");
            logReminders(expire_items, "cmdExpire -> 만료 대상 ");

            for (AlertItem item : next_alerts) {
                reminderQueue.insertExpire(item); //만료 아이템에 추가

                if (item.type == AlertItem.ALARM) {
                    Alarm found_alarm = alarmStore.getAlarmById(item.id);

                    alarmPlayer.startAlarm("Alarm" + found_alarm.id);

                    alarmStore.setLatestTime(found_alarm.id, currentTime);
                } else if (item.type == AlertItem.TIMER) {
                    Timer found_timer = timerStore.findTimer(item.title);

                    alarmPlayer.startAlarm(found_timer.title);

                    found_timer.state = 4; //expired
                    timerStore.updateTimerState(found_timer);
                }
            }

            // Clearing the queue here lets updateNextAlarm at the end see an empty old queue, so
            // it takes the fill-and-schedule branch for the following alert.
            reminderQueue.clearNext(); //다음대상 초기화
        } else if (iType == 50722) {
            ArrayList<AlertItem> expire_items = reminderQueue.getExpiredAlerts();

            for (AlertItem item : expire_items) {
                if (item.type == AlertItem.ALARM) {
                    Alarm found_alarm = alarmStore.getAlarmById(item.id);

                    alarmPlayer.startAlarm("Alarm" + found_alarm.id);
                } else if (item.type == AlertItem.TIMER) {
                    Timer found_timer = timerStore.findTimer(item.title);

                    alarmPlayer.startAlarm(found_timer.title);
                }
            }
        }

        acquireWakeLock();
        handler.removeCallbacks(ringRepeater);
        // This is the first step of the ring cycle, so it comes after the wake lock is taken. With
        // no ring time (ringInterval -1) nothing is posted and the sound plays until answered.
        if (ringInterval > 0) handler.postDelayed(ringRepeater, ringInterval);

        if (iType == 50721) {
            if (ringInterval > 0) {
                SharedPreferences preferences = CommFuncs.getPrefs(this);
                SharedPreferences.Editor editor = preferences.edit();

                // The count is reset to its maximum only on a first ring. Snooze replays (50722)
                // leave it alone, so it keeps counting down.
                ringCount = maxRingCount;
                editor.putInt("ring_count", ringCount);
                editor.apply();
            }

            logReminders(reminderQueue.getExpiredAlerts(), "cmdExpire -> 만료 대상 ");

            notiManager.notifyAlarms();

            updateNextAlarm(currentTime);
        }

        if (iType == 50722) {
            // The second flag is true only while at least one snooze remains.
            if (ringCount >= 1) notiManager.refreshNotification(false, true, ringCount);
            else notiManager.refreshNotification(false, false, ringCount);
        }

    }

    /**
     * Runs when the service starts without an action, for example after the system restarts it.
     * Next items whose time passed while it was down become expired. Their sounds, repeater and
     * notification restart, and then the next queue is rebuilt. ringCount itself is not reloaded
     * here, because ringRepeater reads it from the preference.
     */
    void cmdStartSticky(long currentTime) {
        AppLog.debug(logTag, "cmdStartSticky");

        ArrayList<AlertItem> next_alerts = reminderQueue.getNextAlerts();

        ArrayList<AlertItem> expire_items = reminderQueue.getExpiredAlerts();

        logReminders(expire_items, "cmdStartSticky1 -> 만료 대상 ");
        logReminders(next_alerts, "cmdStartSticky -> 다음 대상 ");

        for (AlertItem next_item : next_alerts) {
            // The comparison is strict, so an item due at exactly currentTime stays in the next
            // queue.
            if (next_item.alertTime < currentTime) {
                reminderQueue.insertExpire(next_item);
                reminderQueue.deleteNext(next_item);

                AppLog.debug(logTag, "cmdStartSticky 다음 대상 -> 만료 대상 이동 : id = " + next_item.id + ", title = " + next_item.title);
            }
        }

        if (widgetHelper.active) widgetHelper.updateWidget(currentTime);

        // The expired queue is read again, so the items just moved in are included.
        expire_items = reminderQueue.getExpiredAlerts();
        if (expire_items.size() > 0) {
            logReminders(expire_items, "cmdStartSticky2 -> 만료 대상 ");

            for (AlertItem item : expire_items) {
                if (item.type == AlertItem.ALARM) {
                    Alarm found_alarm = alarmStore.getAlarmById(item.id);

                    alarmPlayer.startAlarm("Alarm" + found_alarm.id);
                } else if (item.type == AlertItem.TIMER) {
                    Timer found_timer = timerStore.findTimer(item.title);

                    alarmPlayer.startAlarm(found_timer.title);
                }
            }

            handler.removeCallbacks(ringRepeater);
            if (ringInterval > 0) handler.postDelayed(ringRepeater, ringInterval);

            notiManager.notifyAlarms();
        }

        updateNextAlarm(currentTime);
    }

    /**
     * Alarms with mode 0 are moved on a day and switched off. Alarms in other modes are left as
     * they are, and timers are deleted by title. A null or empty list does nothing, and that
     * includes not clearing the expired queue.
     */
    void removeReminders(ArrayList<AlertItem> targets) {
        if ((targets != null) && (targets.size() > 0)) {
            for (AlertItem reminder : targets) {
                if (reminder.type == AlertItem.ALARM) {
                    Alarm alarm = alarmStore.getAlarmById(reminder.id);
                    if (alarm.mode == 0) {
                        alarm.advanceToNextDay();

                        alarm.enabled = 0; //스위치 끄기

                        alarmStore.updateAlarm(alarm); //강제로 해제
                    }
                } else if (reminder.type == AlertItem.TIMER) { //타이머
                    timerStore.deleteTimer(reminder.title);
                }
            }

            reminderQueue.clearExpire();
        }
    }

    /**
     * When the screen turns off, the overlay is always hidden. When it turns on, a CMD_WIDGET
     * intent is sent back to this service, but only if the overlay is active and isAppRunning is
     * false. That intent routes through onStartCommand to cmdWidget with "on" set to true.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppLog.debug(logTag, "Screen Off");

                widgetHelper.hideOverlay();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLog.debug(logTag, "Screen On");

                if (widgetHelper.active && !widgetHelper.isAppRunning()) {
                    Intent dataIntent = new Intent(context, NotiService.class);
                    dataIntent.setAction("net.garralin.timer.CMD_WIDGET");
                    dataIntent.putExtra("on", true);
                    startService(dataIntent);
                }
            }
        }
    };

}
