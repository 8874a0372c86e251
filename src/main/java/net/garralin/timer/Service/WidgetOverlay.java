/*
 * Shows a floating circular countdown over other apps for the nearest expired or upcoming alert
 * once it falls within leadTime. Until then it asks AlarmScheduler to wake the app with code 50723
 * when that window opens. updateWidget picks the alert and inflates the view, showOverlay adds or
 * updates the system window, and hideOverlay removes it. tickCountdown reposts itself each second
 * on the view, and it keeps going only while active is true and the view exists, so callers must
 * set active for the countdown to keep running. leadTime starts at -1.
 */
package net.garralin.timer.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.garralin.timer.MainActivity;
import net.garralin.timer.R;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.Utils.CircularCountdown;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.AlertDatabase;
import net.garralin.timer.alarm2.AlertItem;
import net.garralin.timer.alarm2.TimerDao;

class WidgetOverlay {
    private Context context = null;
    private AlarmScheduler alarmScheduler = null;
    private AlertDatabase reminderQueue = null;
    private TimerDao timerStore = null;
    private WindowManager windowManager;
    /**
     * Tracks whether overlayView is currently added to the window manager, so showOverlay updates
     * the layout instead of adding the view twice.
     */
    private boolean overlayShown = false;
    private LinearLayout overlayView = null;
    private CircularCountdown countdownView = null;
    private long endTime = 0;
    private long totalDuration = 0;
    boolean active = false;
    long leadTime = -1;

    private View.OnClickListener openAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    };

    WidgetOverlay(Context context, AlarmScheduler scheduler, AlertDatabase repository, TimerDao timerStore) {
        this.context = context;
        this.alarmScheduler = scheduler;
        this.reminderQueue = repository;
        this.timerStore = timerStore;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing before a view is inflated. With alternative true the view is untouchable and
     * drawn transparent. With false it takes taps, while NOT_TOUCH_MODAL lets touches outside it
     * reach other windows. The window is a widget_size square at the top-left corner.
     */
    private void showOverlay(boolean alternative) {
        if (overlayView != null) {
            int dimen = (int) context.getResources().getDimension(R.dimen.widget_size);
            // transparent overlay lets touches pass through
            int flags = alternative
                    ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    dimen,
                    dimen,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    flags,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 0;
            if (overlayShown) {
                windowManager.updateViewLayout(overlayView, params);
            } else {
                windowManager.addView(overlayView, params);
                overlayShown = true;
            }
            countdownView.setTransparency(alternative);
        }
    }

    /**
     * Rounds the remaining time to the nearest second, so 4600 ms becomes 5000 and 4400 becomes
     * 4000. Progress is (totalDuration - remain) / totalDuration; with 60000 total and 5000 left
     * that is about 0.917. Once time runs out, progress resets to 0 and the overlay becomes
     * touchable, opening MainActivity on tap.
     */
    private void tickCountdown() {
        if (countdownView != null) {
            long remainMillis = endTime - System.currentTimeMillis();
            if (remainMillis > 0) {
                if (remainMillis % 1000 > 500) {
                    remainMillis = (remainMillis / 1000) * 1000 + 1000;
                } else {
                    remainMillis = (remainMillis / 1000) * 1000;
                }
                countdownView.progress = (double) (totalDuration - remainMillis) / (double) totalDuration;
            } else {
                countdownView.progress = 0;
                showOverlay(false);
                overlayView.setOnClickListener(openAppListener);
            }
            countdownView.remainingMillis = remainMillis;
            countdownView.invalidate();
            // The next tick is posted on the view itself. The loop ends when hideOverlay clears
            // countdownView or active becomes false.
            countdownView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countdownView != null && active) {
                        tickCountdown();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Only acts when a view was created. Clearing the references also stops the tick loop and lets
     * the next updateWidget inflate a new view.
     */
    void hideOverlay() {
        if (countdownView != null) {
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayShown = false;
                overlayView = null;
                countdownView = null;
            }
        }
    }

    @SuppressLint("InflateParams")
    void updateWidget(long currentTime) {
        long earliestTime = 0;
        AlertItem earliestAlert = null;
        ArrayList<AlertItem> expiredItems = reminderQueue.getExpiredAlerts();
        if (expiredItems.size() > 0) {
            for (AlertItem item : expiredItems) {
                if ((earliestTime == 0) || (earliestTime > item.alertTime)) {
                    earliestTime = item.alertTime;
                    earliestAlert = item;
                }
            }
        } else {
            for (AlertItem item : reminderQueue.getNextAlerts()) {
                // The earliest future item is picked, as for the expired items above.
                if (item.alertTime > currentTime && (earliestTime == 0 || earliestTime > item.alertTime)) {
                    earliestTime = item.alertTime;
                    earliestAlert = item;
                }
            }
        }

        if (earliestAlert != null) {
            AppLog.debug("Widget", "Widget time = " + CommFuncs.formatFullDate(earliestTime));
            // Example: with leadTime 60000, an alert 45000 ms away shows the overlay. One 90000 ms
            // away schedules 50723 at alertTime - 60000, which is 30 s from now. The overlay is
            // skipped if already shown, or if overlay permission is missing on Marshmallow and
            // later.
            if (earliestTime - currentTime <= leadTime) {
                if (overlayView == null
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    overlayView = (LinearLayout) inflater.inflate(R.layout.widget, null);
                    countdownView = (CircularCountdown) overlayView.findViewById(R.id.ccTimer);

                    showOverlay(true);
                    endTime = earliestTime;
                    if (earliestAlert.type == AlertItem.ALARM) {
                        // For an alarm the progress ring spans only the lead window.
                        totalDuration = leadTime;
                    } else if (earliestAlert.type == AlertItem.TIMER) {
                        // For a timer, progress runs over the timer's full duration, looked up by
                        // the alert title.
                        totalDuration = timerStore.findTimer(earliestAlert.title).setTime;
                    }
                    tickCountdown();
                }
            } else {
                alarmScheduler.scheduleAlarm(50723, earliestTime - leadTime, currentTime);
            }
        }
    }

    /**
     * Returns true only if a running process with this app's package name has foreground
     * importance.
     */
    boolean isAppRunning() {
        boolean inApp = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (int i = 0; i < processes.size(); i++) {
            ActivityManager.RunningAppProcessInfo info = processes.get(i);
            if (info != null) {
                if (info.processName != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(context.getPackageName())) {
                    inApp = true;
                    break;
                }
            }
        }
        return inApp;
    }
}
