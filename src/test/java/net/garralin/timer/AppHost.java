package net.garralin.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import net.garralin.timer.Service.NotiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the host's part that Robolectric only records: runs the started services in one NotiService,
 * fires scheduled alarms, moves the clock and draws frames.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotiService> service = null;

    /** Hands every recorded startService intent to the one running NotiService; returns the last. */
    Intent runServices() {
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(NotiService.class).create();
            service.get().onStartCommand(intent, 0, 1);
            last = intent;
        }
        return last;
    }

    /** Sends the alarm scheduled with this request code, as the AlarmManager would at its time. */
    boolean fireAlarm(int requestCode) throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                alarm.operation.send();
                idle(0);
                return true;
            }
        }
        return false;
    }

    long alarmTime(int requestCode) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm.getTriggerAtMs();
        return -1;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the view as a screen frame would, so that view animations advance. */
    static void drawFrame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void click(View root, int... ids) {
        for (int id : ids)
            root.findViewById(id).performClick();
    }
}
