/*
 * Replacement for the shrunk support library's NotificationCompat under its short name, which no
 * registry here serves: b is the notification builder, handed on to the framework's
 * Notification.Builder.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.b.ag;
import android.widget.RemoteViews;

public class n {
    public static class b {
        private final Notification.Builder builder;

        public b(Context context) {
            builder = new Notification.Builder(context);
        }

        // small icon
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public b d(int color) {
            builder.setColor(color);
            return this;
        }

        // title
        public b b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public b a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public b a(String category) {
            builder.setCategory(category);
            return this;
        }

        public b c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public b b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public b e(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public b a(ag.c style) {
            builder.setStyle(style.style);
            return this;
        }

        public b a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        // custom content view, from API 24
        public b a(RemoteViews contentView) {
            builder.setCustomContentView(contentView);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
