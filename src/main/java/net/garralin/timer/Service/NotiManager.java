/*
 * Posts the main alert notification (id 70721) built from the expired alerts in AlertDatabase,
 * with dismiss and snooze controls that send CMD_CLEAR and CMD_SNOOZE to NotiService. It also
 * posts a separate missed-alert notification (id 70722). refreshNotification, notifyAlarms and
 * updateSnooze differ only in the content line and the flags they pass to buildNotification.
 * buildNotification joins the alert titles into the headline and picks a layout by API level. The
 * content line and the snooze choice in notifyAlarms read the values given to setSnoozeState,
 * which start at zero until it is called. Missed titles build up in the "miss_notification"
 * preference until cancelMissedNotification clears it.
 */
package net.garralin.timer.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import net.garralin.timer.MainActivity;
import net.garralin.timer.R;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.alarm2.AlertDatabase;
import net.garralin.timer.alarm2.AlertItem;

class NotiManager {
    private final int notificationId = 70721;
    private final int missNotificationId = 70722;
    private Context context = null;
    private AlertDatabase repository = null;
    private NotificationManager notificationManager = null;
    /**
     * Total snoozes allowed; the remaining count passed in is compared against it to show how many
     * have been used.
     */
    private int snoozeCount;
    private long snoozeInterval;
    /**
     * Overwritten by every buildNotification call, so updateSnooze reuses whatever value the
     * previous build was given.
     */
    private boolean snoozeEnabled = false;

    public NotiManager(Context context, AlertDatabase repository) {
        this.context = context;
        this.repository = repository;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void setSnoozeState(int snoozeCount, long snoozeInterval) {
        this.snoozeCount = snoozeCount;
        this.snoozeInterval = snoozeInterval;
    }

    /**
     * Rebuilds the main notification, or cancels it when no alert is expired. The content line is
     * the app name while no snooze has been used (remaining equals total). Otherwise it shows
     * progress: with snoozeCount 3 and remainSnoozeCount 1 it reads the snooze text followed by "
     * - 2 / 3".
     */
    void refreshNotification(boolean isSnoozeTime, boolean snoozeEnabled, int remainSnoozeCount) {
        ArrayList<AlertItem> items = repository.getExpiredAlerts();
        if (items.size() > 0) {
            String content;
            if (snoozeCount == remainSnoozeCount) {
                content = this.context.getString(R.string.app_name);
            } else {
                content = this.context.getString(R.string.snooze) + " - " + (this.snoozeCount - remainSnoozeCount)
                        + " / " + this.snoozeCount;
            }
            Notification.Builder builder = buildNotification(items, isSnoozeTime, snoozeEnabled, content);
            if (builder != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        } else {
            cancelNotification();
        }
    }

    /**
     * First posting at expiry. It is always in the full-alert form (prenotify false) and offers
     * snooze when snoozeInterval > 0. Unlike the other two methods, an empty list leaves any
     * existing notification in place.
     */
    void notifyAlarms() {
        ArrayList<AlertItem> items = repository.getExpiredAlerts();
        if (items.size() > 0) {
            String content = context.getString(R.string.app_name);
            Notification.Builder builder = buildNotification(items, false, snoozeInterval > 0, content);
            if (builder != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }


    /**
     * Same as refreshNotification, but always in the quieter prenotify form. It keeps the
     * snoozeEnabled value from the last build instead of taking a new one.
     */
    void updateSnooze(int remainSnoozeCount) {
        ArrayList<AlertItem> items = repository.getExpiredAlerts();
        if (items.size() > 0) {
            String content;
            if (snoozeCount == remainSnoozeCount) {
                content = context.getString(R.string.app_name);
            } else {
                content = context.getString(R.string.snooze) + " - " + (snoozeCount - remainSnoozeCount)
                        + " / " + snoozeCount;
            }

            Notification.Builder builder = buildNotification(items, true, this.snoozeEnabled, content);
            if (builder != null) {
                notificationManager.notify(notificationId, builder.build());
            }
        } else {
            cancelNotification();
        }
    }

    /**
     * Joins the titles of TIMER and ALARM items with ", ". An alarm without a title becomes the
     * alarm text plus its time of day. For example, a timer "Tea" and an untitled alarm give "Tea,
     * " followed by the alarm label. Returns null when no item adds text, and callers then post
     * nothing.
     */
    private Notification.Builder buildNotification(ArrayList<AlertItem> items, boolean prenotify, boolean snoozeEnabled, String content) {
        Notification.Builder builder;
        String notifyTitle = "";
        this.snoozeEnabled = snoozeEnabled;
        String myText;

        for (AlertItem item : items) {
            if (item.type == AlertItem.TIMER) {
                notifyTitle = (!notifyTitle.isEmpty()) ? (notifyTitle + ", " + item.title) : (notifyTitle + item.title);
            } else if (item.type == AlertItem.ALARM) {
                String tempText;
                if (item.title != null) {
                    tempText = item.title;
                } else {
                    tempText = context.getString(R.string.alarm) + "(" + CommFuncs.formatTimeOfDay(item.alertTime) + ")";
                }
                notifyTitle = (!notifyTitle.isEmpty()) ? (notifyTitle + ", " + tempText) : (notifyTitle + tempText);
            }
        }
        if (!notifyTitle.isEmpty()) {
            // The plural suffix depends on items.size(), which counts every expired item, not only
            // those that added a title.
            if (items.size() > 1) {
                myText = notifyTitle + context.getString(R.string.noti_msg_multi);
            } else {
                myText = notifyTitle + context.getString(R.string.noti_msg);
            }
            builder = new Notification.Builder(context);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // All three PendingIntents share the request code notificationId, but they differ by
            // component or action, so none overwrites another.
            PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(context, NotiService.class);
            dismissIntent.setAction("net.garralin.timer.CMD_CLEAR");
            PendingIntent dismissPendingIntent = PendingIntent.getService(context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent snoozeIntent = new Intent(context, NotiService.class);
            snoozeIntent.setAction("net.garralin.timer.CMD_SNOOZE");
            PendingIntent snoozePendingIntent = PendingIntent.getService(context, notificationId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.alarm_notification : R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(context, R.color.notification_color))
                    .setContentTitle(myText)
                    .setAutoCancel(true)
                    .setContentIntent(intent);

            // Below Lollipop neither form is applied. The full form uses max priority, all
            // defaults (sound, vibration, lights) and public visibility. The prenotify form uses
            // high priority, lights only, and stays hidden on the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!prenotify) {
                    builder.setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_ALL).setVisibility(Notification.VISIBILITY_PUBLIC);
                } else {
                    builder.setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_HIGH)
                            .setDefaults(Notification.DEFAULT_LIGHTS).setVisibility(Notification.VISIBILITY_SECRET);
                }
            }
            // Before Nougat the standard layout carries snooze and dismiss as action buttons. From
            // Nougat on, a custom RemoteViews layout carries them as clickable text views, with
            // snooze hidden via GONE when disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setStyle(new Notification.BigTextStyle().bigText(myText));
                if (this.snoozeEnabled) {
                    builder.setContentText(content)
                            .addAction(R.drawable.alarm_notification_snooze, this.context.getString(R.string.snooze), snoozePendingIntent)
                            .addAction(R.drawable.alarm_notification_clear, this.context.getString(R.string.dismiss), dismissPendingIntent);
                } else {
                    builder.setContentText(content)
                            .addAction(R.drawable.alarm_notification_clear, this.context.getString(R.string.dismiss), dismissPendingIntent);
                }
            } else {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
                contentView.setTextViewText(R.id.tvApp, content);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    contentView.setImageViewResource(R.id.ivIcon, R.drawable.alarm_notification_icon);
                } else {
                    contentView.setImageViewResource(R.id.ivIcon, R.mipmap.ic_launcher);
                }
                contentView.setTextViewText(R.id.tvMsg, myText);

                if (this.snoozeEnabled) {
                    contentView.setViewVisibility(R.id.tvSnooze, View.VISIBLE);
                    contentView.setOnClickPendingIntent(R.id.tvSnooze, snoozePendingIntent);
                } else {
                    contentView.setViewVisibility(R.id.tvSnooze, View.GONE);
                }
                contentView.setOnClickPendingIntent(R.id.tvDismiss, dismissPendingIntent);

                builder.setCustomContentView(contentView);
            }
            AppLog.debug("NotiMgr", "Notification 등록 / 수정 title =" + content + ", msg = " + myText);
        } else {
            builder = null;
        }

        return builder;
    }

    void cancelNotification() {
        notificationManager.cancel(notificationId);
    }

    /**
     * Adds the given items' titles to the list already stored in preferences, so repeated calls
     * grow one notification: a stored "A" plus an item "B" gives "A, B". The result is posted at
     * low priority under missNotificationId and saved back. If nothing is stored and no item adds
     * text, nothing is posted.
     */
    void showMissedNotification(ArrayList<AlertItem> items) {
        String myText;
        String notifyTitle = "";
        SharedPreferences preferences = CommFuncs.getPrefs(context);
        notifyTitle = preferences.getString("miss_notification", notifyTitle);
        String content = context.getString(R.string.miss_notification);
        for (AlertItem item : items) {
            if (item.type == AlertItem.TIMER) {
                notifyTitle = (!notifyTitle.isEmpty()) ? (notifyTitle + ", " + item.title) : (notifyTitle + item.title);
            } else if (item.type == AlertItem.ALARM) {
                String tempText;
                if (item.title != null) {
                    tempText = item.title;
                } else {
                    tempText = context.getString(R.string.alarm) + "(" + CommFuncs.formatTimeOfDay(item.alertTime) + ")";
                }
                notifyTitle = (!notifyTitle.isEmpty()) ? (notifyTitle + ", " + tempText) : (notifyTitle + tempText);
            }
        }
        if (!notifyTitle.isEmpty()) {
            myText = notifyTitle;

            Notification.Builder builder = new Notification.Builder(context);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, missNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.alarm_notification : R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(context, R.color.notification_color))
                    .setContentTitle(myText)
                    .setAutoCancel(true)
                    .setContentIntent(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_LOW)
                        .setDefaults(Notification.DEFAULT_LIGHTS).setVisibility(Notification.VISIBILITY_SECRET);
            }
            builder.setStyle(new Notification.BigTextStyle().bigText(myText));
            builder.setContentText(content);
            notificationManager.notify(missNotificationId, builder.build());

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("miss_notification", notifyTitle);
            editor.apply();

            AppLog.debug("NotiMgr", "부재중 Notification 등록 / 수정 title =" + content + ", msg = " + myText);
        }
    }

    /**
     * Removes the notification and resets the stored list so the next missed alert starts a fresh
     * one.
     */
    public void cancelMissedNotification() {
        notificationManager.cancel(missNotificationId);
        SharedPreferences.Editor editor = CommFuncs.getPrefs(context).edit();
        editor.putString("miss_notification", "");
        editor.apply();
    }
}
