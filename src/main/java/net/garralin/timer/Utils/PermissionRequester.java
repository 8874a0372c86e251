/*
 * Runs a runtime-permission request for an activity in up to two rounds. The first round is the
 * system permission prompt; if anything is denied, the second is a dialog that sends the user to
 * the app's settings screen. Callers set the permissions, the rationale text and the callback
 * through chained setters, then call request(). The hosting activity must forward
 * onRequestPermissionsResult and onActivityResult here, because codes 101 and 100 tie those
 * results back to this flow. After the settings round, any permission still missing is reported as
 * denied and is not asked for again.
 */
package net.garralin.timer.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;

import net.garralin.timer.R;

public class PermissionRequester implements Serializable
{
    private Activity activity = null;

    private String[] permissions = null;
    private String rationaleTitle = null;
    private String rationaleMessage = null;
    private PermissionCallback callback = null;

    /**
     * onAllGranted means every configured permission is held. onPermissionsDenied receives the
     * names still missing.
     */
    public interface PermissionCallback
    {
        void onAllGranted();
        void onPermissionsDenied(ArrayList<String> denyPermissions);
    }

    public PermissionRequester(Activity activity)
    {
        permissions = null;
        rationaleTitle = null;
        rationaleMessage = null;
        callback = null;

        this.activity = activity;
    }

    private void notifyDenied(ArrayList<String> denyPermissions)
    {
        if (callback != null)
            callback.onPermissionsDenied(denyPermissions);
    }

    /**
     * Collects each configured permission that is not currently granted, so permissions must
     * already be set. If none is missing, it reports all granted. Otherwise the first pass asks
     * the system, while the pass after settings reports the missing ones as denied.
     */
    private void checkPermissions(boolean isAfterRationale)
    {
        ArrayList<String> denyPermissions = new ArrayList<>();

        for (String name : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, name) !=
                    PackageManager.PERMISSION_GRANTED)
                denyPermissions.add(name);
        }

        if (denyPermissions.size() <= 0)
        {
            if (callback != null)
                callback.onAllGranted();
        }
        else
        {
            if (isAfterRationale)
            {
                if (callback != null)
                    callback.onPermissionsDenied(denyPermissions);
            }
            else
            {
                // Asks for the whole configured list, not only the missing ones. The answer comes
                // back through onRequestPermissionsResult under code 101.
                ActivityCompat.requestPermissions(activity, permissions, 101);
            }
        }
    }

    private void notifyGranted()
    {
        if (callback != null)
            callback.onAllGranted();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Close reports the given
     * permissions as denied; the settings button leaves the outcome to onActivityResult, which
     * re-reads every permission.
     */
    private void showRationaleDialog(final ArrayList<String> denyPermissions)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(rationaleTitle)
                .setIcon(R.drawable.ic_permission)
                .setMessage(rationaleMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.permission_dlg_close,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                notifyDenied(denyPermissions);
                            }
                        });

        builder.setPositiveButton(R.string.permission_dlg_setting,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens this app's details page in system settings. If no activity handles
                        // that, it falls back to the general app list. Both use request code 100.
                        try
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + activity.getPackageName()));
                            // 설정으로 이동 후 퍼미션 상태는 onActivityResult 로 통보됨
                            activity.startActivityForResult(intent, 100);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            activity.startActivityForResult(intent, 100);
                        }
                    }
                });

        builder.show();
    }

    /**
     * Each setter returns this so that configuration can be chained before request().
     */
    public PermissionRequester setRationale(String title, String message)
    {
        rationaleTitle = title;
        rationaleMessage = message;

        return this;
    }

    public PermissionRequester setCallback(PermissionCallback callback)
    {
        this.callback = callback;

        return this;
    }

    public PermissionRequester setPermissions(String... permissionList)
    {
        this.permissions = permissionList;

        return this;
    }

    /**
     * Without a permission list nothing is requested and no callback fires. Only an error log is
     * written, and only in debuggable builds.
     */
    public void request()
    {
        if (permissions != null)
        {
            checkPermissions(false);
        }
        else
        {
            AppLog.error("PermissionProc", "permission 설정 오류로 인해 권한 요청 안함");
        }
    }

    /**
     * Only code 100, the return from the settings screen, is handled. resultCode and data are
     * ignored because the permission state is read again directly.
     */
    public void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 100:
                checkPermissions(true);
                break;
        }
    }

    /**
     * Handles the system prompt's answer for code 101. Any denial opens the settings dialog
     * instead of calling the callback straight away; for example, camera granted and storage
     * denied leads to the dialog with only storage in its list.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 101:
                ArrayList<String> denyPermissions = new ArrayList<>();

                // Pairs each result with the permission at the same index in the array the system
                // passed in, which shadows the configured field.
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        denyPermissions.add(permissions[i]);
                    }
                }

                if (denyPermissions.isEmpty())
                    notifyGranted();
                else
                    showRationaleDialog(denyPermissions);
                break;
        }
    }
}
