/*
 * Exercises SettingActivity the way MainActivity opens it. openSettings starts the app, taps the
 * settings icon and builds SettingActivity from the intent MainActivity started for a result. back
 * leaves by the toolbar arrow and hands the result code and intent back to MainActivity. Tests
 * change choices through real clicks and dialogs, then check stored prefs, the result code,
 * shadowed vibrator, audio and permission state, and the service intents that follow. openSettings
 * must run before back and pick, which read the fields it sets.
 */
package net.garralin.timer;

import static net.garralin.timer.AppHost.click;
import static net.garralin.timer.AppHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.Utils.billing.InAppBillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final AppHost host = new AppHost();
    /**
     * Set by openSettings and read by back and pick; null until it runs.
     */
    private MainActivity main;
    private SettingActivity settings;
    private Intent openSettings;

    @After
    public void unpaid() {
        // The paid flag is set through a static call, so it is reset here to keep a purchase from
        // one test out of the next.
        InAppBillingHelper.setPaid("sku_pro", false);
    }

    private void openSettings() {
        main = AppHost.startApp();
        host.runServices();
        click(main.getWindow().getDecorView(), R.id.ivSetting);
        // The started-for-result intent is kept so back can return the result under the same
        // request.
        openSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingActivity.class, openSettings).setup().get();
        // Runs anything SettingActivity posted during setup before the test starts clicking.
        idle(0);
    }

    /** Leaves the settings by the toolbar's back arrow and hands their result to MainActivity. */
    private void back() {
        ViewGroup toolBar = (ViewGroup) settings.findViewById(R.id.toolBar);
        // The navigation arrow has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolBar.getChildCount(); i++)
            if (toolBar.getChildAt(i) instanceof ImageButton)
                toolBar.getChildAt(i).performClick();
        // The result is read only after the activity is finishing, so it holds the values set on
        // the way out; receiveResult then passes them to MainActivity.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(openSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private void pick(int buttonId, int optionId) {
        // Opens the option dialog behind the button and clicks one option in it.
        click(settings.getWindow().getDecorView(), buttonId);
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
    }

    @Test
    public void choicesAreStoredReturnedAndToldToTheService() {
        openSettings();
        // Picking the second vibration choice previews it at once with the pattern 0, 500, 1500
        // ms: no delay, then 500 ms on and 1500 ms off.
        click(settings.getWindow().getDecorView(), R.id.rbVibrator, R.id.rbAlarm2);
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 500, 1500}, shadowOf(vibrator).getPattern());
        // The ring-time button then shows the chosen option's label.
        pick(R.id.btRingTime, R.id.rbAlarm_1m);
        assertEquals(settings.getString(R.string.alarm_1m), ((Button) settings.findViewById(R.id.btRingTime)).getText().toString());
        pick(R.id.btRingRepeatCount, R.id.rbRepeat5);
        pick(R.id.btRingRepeatInterval, R.id.rbAlarm_10m);
        click(settings.getWindow().getDecorView(), R.id.tvLicense);
        // The licence entry starts a view of the licence URL from resources.
        assertEquals(Uri.parse(settings.getString(R.string.url_open_source_license)), shadowOf(settings).getNextStartedActivity().getData());

        // Leaving stops the preview, returns RESULT_OK and saves each choice. Ring time, repeat
        // count and interval are saved as radio button ids, while the alarm sound is saved as a
        // string resource id.
        back();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SharedPreferences prefs = CommFuncs.getPrefs(settings);
        assertEquals(R.string.vibrator_2, prefs.getInt("index_alarm", 0));
        assertEquals(R.id.rbAlarm_1m, prefs.getInt("index_ring_time", 0));
        assertEquals(R.id.rbRepeat5, prefs.getInt("index_ring_count", 0));
        assertEquals(R.id.rbAlarm_10m, prefs.getInt("index_ring_repeat", 0));
        // The service is then told through CMD_SETTING that the ring time changed.
        Intent setting = host.runServices();
        assertEquals("net.garralin.timer.CMD_SETTING", setting.getAction());
        assertEquals("ring_time", setting.getStringExtra("type"));
    }

    @Test
    public void aFreeUserKeepsTheTheme() {
        openSettings();
        // For a free user, tapping another theme shows the upgrade toast and the selection snaps
        // back to Summer. With nothing changed, the result is RESULT_CANCELED.
        click(settings.getWindow().getDecorView(), R.id.rbSea);
        assertEquals(settings.getString(R.string.upgrade_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) settings.findViewById(R.id.rbSummer)).isChecked());
        back();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void theVolumeBarSetsTheStreamAndItsIcon() {
        openSettings();
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        ((android.widget.SeekBar) settings.findViewById(R.id.sbVolume)).setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.alarm_mute, shadowOf(((android.widget.ImageView) settings.findViewById(R.id.ivVolume)).getDrawable()).getCreatedFromResId());
        back();
        assertEquals(0, CommFuncs.getPrefs(settings).getInt("index_volume", -1));
    }

    @Test
    public void theWidgetSwitchAsksForTheOverlayPermission() {
        openSettings();
        // Turning the widget on without the overlay permission sends the user to the system
        // overlay screen.
        click(settings.getWindow().getDecorView(), R.id.stWidget);
        Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        ShadowSettings.setCanDrawOverlays(true); // the user allows it in the system settings
        // That screen returns RESULT_CANCELED here, yet the lead-time row shows after idle(1000).
        // The row therefore follows the permission set above, not the result code.
        shadowOf(settings).receiveResult(ask, Activity.RESULT_CANCELED, null);
        idle(1000);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutWidgetTime).getVisibility());
        pick(R.id.btWidgetTime, R.id.rbAlarm_5m);

        // Leaving saves the overlay flag and lead time and starts two service intents, type widget
        // and then startTime; each getNextStartedService call takes the next one in order.
        back();
        assertTrue(CommFuncs.getPrefs(settings).getBoolean("permission_overlay", false));
        assertEquals(R.id.rbAlarm_5m, CommFuncs.getPrefs(settings).getInt("index_widget_time", 0));
        assertEquals("widget", shadowOf(host.app).getNextStartedService().getStringExtra("type"));
        assertEquals("startTime", shadowOf(host.app).getNextStartedService().getStringExtra("type"));
    }

    @Test
    public void ownMusicNeedsTheStoragePermission() throws Exception {
        openSettings();
        // Choosing own music and tapping the sound button first asks for the storage read
        // permission.
        click(settings.getWindow().getDecorView(), R.id.rbMusic, R.id.btAlarm);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(asked, shadowOf(settings).getLastRequestedPermission().requestedPermissions);

        // denied: the rationale dialog, then a bar that asks again
        settings.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Declining the rationale dialog leaves the explanation text on screen, found by matching
        // its text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNotNull(findText(settings.getWindow().getDecorView(), settings.getString(R.string.folder_permission_explain)));

        // granted: the file chooser, and the chosen file is kept
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission now granted, the same callback opens a chooser. The picked file's
        // path is stored, its name is shown without .mp3, the button is relabelled and the sound
        // is previewed on the first player.
        settings.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File song = File.createTempFile("song", ".mp3");
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertEquals(song.getPath(), CommFuncs.getPrefs(settings).getString("alarm_path", null));
        assertEquals(song.getName().replace(".mp3", ""), ((TextView) settings.findViewById(R.id.tvAlarmUser)).getText().toString());
        assertEquals(settings.getString(R.string.alarm_change), ((Button) settings.findViewById(R.id.btAlarm)).getText().toString());
        assertTrue(host.players.get(0).isPlaying());

        // a provider that names the file but gives no path: no path is kept
        Robolectric.setupContentProvider(NamesOnlyProvider.class, "music");
        click(settings.getWindow().getDecorView(), R.id.btAlarm);
        chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://music/1")));
        assertNull(CommFuncs.getPrefs(settings).getString("alarm_path", null));
    }

    /** A music provider that names its files but gives no path. */
    public static class NamesOnlyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row holding only DISPLAY_NAME, whatever the projection or
         * selection; the write methods change nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"song.mp3"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals text exactly; returns null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theUpgradeIsRefusedUnpaidAndOnceBoughtDropsTheAdAndOpensThemes() {
        openSettings();
        // Unpaid, the purchase is refused: the cancel toast shows, bSKU_PRO stays false and the
        // upgrade panel stays visible.
        click(settings.getWindow().getDecorView(), R.id.btUpgrade);
        idle(0);
        assertEquals(settings.getString(R.string.purchase_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(CommFuncs.getPrefs(settings).getBoolean("bSKU_PRO", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutUpgrade).getVisibility());

        // Once paid, the same button succeeds, sets bSKU_PRO and hides the panel.
        InAppBillingHelper.setPaid("sku_pro", true);
        click(settings.getWindow().getDecorView(), R.id.btUpgrade);
        idle(0);
        assertEquals(settings.getString(R.string.purchase_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(CommFuncs.getPrefs(settings).getBoolean("bSKU_PRO", false));
        assertEquals(View.GONE, settings.findViewById(R.id.layoutUpgrade).getVisibility());

        // The Sea theme is now accepted. After back, MainActivity hides its ad and paints the
        // control bar in the Sea colour.
        click(settings.getWindow().getDecorView(), R.id.rbSea);
        back();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(main.getColor(R.color.colorThemeSea),
                ((ColorDrawable) main.findViewById(R.id.layoutControl).getBackground()).getColor());
    }
}
