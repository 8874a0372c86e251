/*
 * Replacement for the shrunk support library's AlertDialog under its short name, which no
 * registry here serves: a is the dialog builder, handed on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        // title
        public a a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        // icon
        public a a(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        // message
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        // negative button
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        // positive button
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        // show
        public AlertDialog c() {
            return builder.show();
        }
    }
}
