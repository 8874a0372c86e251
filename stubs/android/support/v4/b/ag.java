/*
 * Replacement for the shrunk support library's NotificationCompat under its short name, which no
 * registry here serves: c is the big-text style, handed on to the framework's BigTextStyle.
 */
package android.support.v4.b;

import android.app.Notification;

public class ag {
    public static class c {
        public final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
