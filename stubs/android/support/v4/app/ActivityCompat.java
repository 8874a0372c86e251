/*
 * Replacement for the support library's ActivityCompat, which no registry here serves: asks for
 * runtime permissions through the framework; the answer comes to the activity's
 * onRequestPermissionsResult. Before API 23 permissions are granted at install, so the answer is
 * the current state.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++)
                results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
            // This stub answers at once, unlike the support library, which posts the answer to the
            // main thread.
            activity.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }
}
