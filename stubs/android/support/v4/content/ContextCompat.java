/*
 * Replacement for the support library's ContextCompat, which no registry here serves: the members
 * the app calls, handed on to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        // Unlike the library, this needs API 23.
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
