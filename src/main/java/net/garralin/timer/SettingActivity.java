/*
 * Runs the settings screen: onCreate loads the saved choices from preferences into fields, wires
 * every control, and onBackPressed compares the fields with the stored values, writes what changed
 * and reports it to the caller through result extras and NotiService commands. Theme, alarm label,
 * overlay and volume are persisted only on back press, while the widget-time and ring pickers
 * write their preference as soon as an option is picked. Alarm previews go through
 * playAlarmPreview and stopAlarmPreview, which share mediaPlayer, vibrator and the saved
 * music-stream volume, and most listeners stop a running preview first. Choosing a music file goes
 * from a storage permission request to a content chooser, then onActivityResult, then
 * getPathFromUri, and the path is stored as "alarm_path".
 */
package net.garralin.timer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.Utils.CircularCountdown;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.Utils.PermissionRequester;
import net.garralin.timer.Utils.ProUpgradeManager;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.dialog.RingOptionDialog;

public class SettingActivity extends AppCompatActivity {
    /**
     * Holds the id of one of the theme radio buttons (rbSea, rbStar, rbSummer) and is saved as
     * "index_theme".
     */
    private int themeSelection;
    /**
     * vibratorSelection and effectSelection both hold ids of the shared rbAlarm1..3 buttons; the
     * same three buttons are relabelled per alarm type, so each type keeps its own remembered
     * choice.
     */
    private int vibratorSelection = R.id.rbAlarm1;
    private int effectSelection = R.id.rbAlarm1;
    /**
     * Ring option ids chosen through RingOptionDialog; the original copies are set once in
     * onCreate, so onBackPressed can tell whether NotiService must be told about a ring change.
     */
    private int ringTimeIndex, originalRingTimeIndex;
    private int ringCountIndex, originalRingCountIndex;
    private int ringRepeatIndex, originalRingRepeatIndex;
    /**
     * Checked id of rgAlarmType: rbSoundEffect, rbVibrator or rbMusic.
     */
    private int alarmType;
    /**
     * A string resource id, not a view id; this is what "index_alarm" stores. onCreate maps it to
     * alarmType plus a selection, and onBackPressed maps it back.
     */
    private int alarmLabelRes;
    /**
     * Mirrors the widget switch and the "permission_overlay" preference, and decides whether the
     * widget-time row is shown.
     */
    private boolean overlayAllowed = false;
    private int widgetTime, originalWidgetTime;
    /**
     * Music-stream volume used for sound previews, ranging from 0 up to the stream maximum that
     * onCreate gives the seek bar.
     */
    private int volumeIndex;

    /**
     * Created only for users who are not pro; billingReady turns true once the pro status has
     * loaded, and purchased makes onBackPressed report a purchase.
     */
    private ProUpgradeManager upgradeManager = null;
    private boolean isPro = false;
    private boolean purchased = false;
    private boolean billingReady = false;

    /**
     * Checks the matching radio button and swaps the preview image; an id other than the three
     * themes changes nothing.
     */
    private void selectTheme(int key) {
        ImageView ivTheme = (ImageView) findViewById(R.id.ivTheme);
        RadioButton rbSea = (RadioButton) findViewById(R.id.rbSea);
        RadioButton rbStar = (RadioButton) findViewById(R.id.rbStar);
        RadioButton rbSummer = (RadioButton) findViewById(R.id.rbSummer);
        switch (key) {
            case R.id.rbSea:
                rbSea.setChecked(true);
                ivTheme.setImageResource(R.drawable.theme_sea);
                break;
            case R.id.rbStar:
                rbStar.setChecked(true);
                ivTheme.setImageResource(R.drawable.theme_star);
                break;
            case R.id.rbSummer:
                rbSummer.setChecked(true);
                ivTheme.setImageResource(R.drawable.theme_summer);
                break;
        }
    }

    /**
     * Redraws the CircularCountdown preview with zero remaining time and the current theme. It is
     * called at startup and after each accepted theme change.
     */
    private void showCountdownPreview() {
        CircularCountdown ccTimer = (CircularCountdown) findViewById(R.id.ccTimer);
        Timer timer = new Timer();
        timer.title = "_위젯 설명";
        timer.state = 2;
        timer.restTime = 0;
        timer.setTime = 1000 * 60;
        timer.startTime = timer.createTime = System.currentTimeMillis();
        ccTimer.remainingMillis = timer.restTime;
        ccTimer.applyTheme(false, themeSelection);
        ccTimer.invalidate();
    }

    /**
     * Brings the alarm section in line with alarmType: relabels the three shared buttons, checks
     * the remembered choice, and shows or hides the user-music row and the volume row. Vibration
     * hides the volume row because nothing plays on the music stream.
     */
    private void updateAlarmViews()
    {
        RadioGroup rgAlarmType = (RadioGroup) findViewById(R.id.rgAlarmType);
        RadioGroup rgAlarmValue = (RadioGroup) findViewById(R.id.rgAlarmValue);
        View layoutUser = findViewById(R.id.layoutUser);
        View layoutVolume = findViewById(R.id.layoutVolume);

        // Checking the id that is already alarmType makes the type listener return without action,
        // so this does not loop back.
        rgAlarmType.check(alarmType);
        if (alarmType == R.id.rbSoundEffect) {
            RadioButton rbAlarm1 = (RadioButton) findViewById(R.id.rbAlarm1);
            RadioButton rbAlarm2 = (RadioButton) findViewById(R.id.rbAlarm2);
            RadioButton rbAlarm3 = (RadioButton) findViewById(R.id.rbAlarm3);
            rbAlarm1.setText(R.string.effect_1);
            rbAlarm2.setText(R.string.effect_2);
            rbAlarm3.setText(R.string.effect_3);
            rgAlarmValue.setVisibility(View.VISIBLE);
            // The value listener returns early because effectSelection already equals this id, so
            // no preview starts here.
            rgAlarmValue.check(effectSelection);
            layoutUser.setVisibility(View.GONE);
            layoutVolume.setVisibility(View.VISIBLE);
        } else if (alarmType == R.id.rbVibrator) {
            RadioButton rbAlarm1 = (RadioButton) findViewById(R.id.rbAlarm1);
            RadioButton rbAlarm2 = (RadioButton) findViewById(R.id.rbAlarm2);
            RadioButton rbAlarm3 = (RadioButton) findViewById(R.id.rbAlarm3);
            rbAlarm1.setText(R.string.vibrator_1);
            rbAlarm2.setText(R.string.vibrator_2);
            rbAlarm3.setText(R.string.vibrator_3);
            rgAlarmValue.setVisibility(View.VISIBLE);
            rgAlarmValue.check(vibratorSelection);
            layoutUser.setVisibility(View.GONE);
            layoutVolume.setVisibility(View.GONE);
        } else if (alarmType == R.id.rbMusic) {
            rgAlarmValue.setVisibility(View.GONE);
            layoutUser.setVisibility(View.VISIBLE);
            layoutVolume.setVisibility(View.VISIBLE);

            boolean bSetAlarm = false;
            TextView tvAlarmUser = (TextView) findViewById(R.id.tvAlarmUser);
            Button btAlarm = (Button) findViewById(R.id.btAlarm);
            // The file name is shown only if the stored path still points to an existing file;
            // otherwise the button keeps the "new" label.
            SharedPreferences pref = CommFuncs.getPrefs(this);
            String path = pref.getString("alarm_path", null);
            if (path != null) {
                File oldFile = new File(path);
                if (oldFile.exists()) {
                    bSetAlarm = true;

                    tvAlarmUser.setVisibility(View.VISIBLE);
                    tvAlarmUser.setText(commFuncs.getFileName(path));
                }
            }
            if (bSetAlarm) {
                btAlarm.setText(R.string.alarm_change);
            } else {
                btAlarm.setText(R.string.alarm_new);
            }

        }
    }
    private MediaPlayer mediaPlayer = null;
    private Vibrator vibrator = null;
    private ImageView ivVolumeIcon = null;
    /**
     * Music-stream volume captured when a sound preview starts and restored when it stops or
     * fails.
     */
    private int oldVolumeIndex = 5;
    /**
     * Ends any preview. If a player exists, it first puts the music stream back to oldVolumeIndex
     * and then releases the player; with no player, it only cancels the vibrator.
     */
    private void stopAlarmPreview()
    {
        if (mediaPlayer != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolumeIndex, AudioManager.FLAG_PLAY_SOUND);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null)
            vibrator.cancel();
    }
    /**
     * Picks either a sound URI (a raw effect resource or the stored music file) or a vibration
     * pattern. A URI is played looping at volumeIndex after the current stream volume is saved; a
     * pattern is played on repeat from its start.
     */
    private void playAlarmPreview()
    {
        Uri alarmUri = null;
        long []pattern = null;

        // Stopping first keeps a second player from being created, and it also restores the stream
        // volume so the read at the save step below captures the user's volume, not the previous
        // preview volume.
        stopAlarmPreview();
        if (alarmType == R.id.rbSoundEffect) {
            switch (effectSelection) {
                case R.id.rbAlarm1:
                    alarmUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.effect_1);
                    break;
                case R.id.rbAlarm2:
                    alarmUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.effect_2);
                    break;
                case R.id.rbAlarm3:
                    alarmUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.effect_3);
                    break;
            }
        } else if (alarmType == R.id.rbVibrator) {
            switch (vibratorSelection) {
                case R.id.rbAlarm1:
                    // Pattern read as {delay, on, off} in ms: rbAlarm1 gives 500 ms on and 500 ms
                    // off, a 1 s cycle; rbAlarm3 gives 500 ms on and 3000 ms off, a 3.5 s cycle.
                    pattern = new long[]{0, 500, 500};
                    break;
                case R.id.rbAlarm2:
                    pattern = new long[]{0, 500, 1500};
                    break;
                case R.id.rbAlarm3:
                    pattern = new long[]{0, 500, 3000};
                    break;
            }
        } else if (alarmType == R.id.rbMusic) {
            SharedPreferences pref = CommFuncs.getPrefs(this);
            String path = pref.getString("alarm_path", null);
            // With no stored path the URI stays null, so picking the music type plays nothing.
            if (path != null) {
                File file = new File(path);
                alarmUri = Uri.fromFile(file);
            }
        }

        if (alarmUri != null) {
            if (vibrator != null)
                vibrator.cancel();
            try {
                oldVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_PLAY_SOUND);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(this, alarmUri);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolumeIndex, AudioManager.FLAG_PLAY_SOUND);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if (pattern != null && vibrator != null) {
            // A repeat index of 0 loops the whole pattern until vibrator.cancel() is called.
            vibrator.vibrate(pattern, 0);
        }
    }
    private PermissionRequester permissionRequester = null;
    private CommFuncs commFuncs = new CommFuncs();
    private AudioManager audioManager = null;
    /**
     * Turns a picked URI into a file system path, or null. For a document URI, the part after the
     * colon of its id (for "audio:42" that is "42") is looked up by _ID in external MediaStore
     * audio. For another content URI, its own DATA column is queried. For a file URI, its path is
     * returned.
     */
    public String getPathFromUri(Uri uri) {
        String res = null;
        if (uri != null) {
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String documentID = DocumentsContract.getDocumentId(uri);
                if (documentID != null && documentID.length() > 0) {
                    String[] divArray = documentID.split(":");
                    // An id without a colon yields null here, so no query is made and the result
                    // stays null.
                    String id = divArray.length > 1 ? divArray[1] : null;
                    if (id != null && id.length() > 0) {
                        String[] column = { MediaStore.Audio.Media.DATA };
                        String selection = MediaStore.Audio.Media._ID + "=?";
                        Cursor cursor = this.getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                column, selection, new String[]{id}, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // The DATA column holds the file system path; a provider that
                                // does not return that column gives no path.
                                int index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                                if (index >= 0) res = cursor.getString(index);
                            }
                            cursor.close();
                        }
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Audio.Media.DATA}, null,
                        null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        if (index >= 0) res = cursor.getString(index);
                    }
                    cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                res = uri.getPath();
            }
        }
        return res;
    }
    /**
     * Request codes 0 and 1 belong to this activity; codes 100, 10002 and 101 are passed on to the
     * permission and upgrade helpers.
     */
    private final int REQUEST_CHOOSE_MUSIC = 0;
    private final int REQUEST_MANAGE_OVERLAY_PERMISSION = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_MUSIC:
                if ( resultCode == RESULT_OK ) {
                    if ( data != null ) {
                        Uri uri = data.getData();
                        // A null path is stored as-is; updateAlarmViews then shows the "new"
                        // button and no file name.
                        String path = getPathFromUri(uri);
                        SharedPreferences pref = CommFuncs.getPrefs(this);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("alarm_path", path);
                        editor.apply();

                        // Views are refreshed before playback, so the new file name appears even
                        // if playback fails.
                        updateAlarmViews();
                        playAlarmPreview();
                    }
                }
                break;
            case 100:
                if (permissionRequester != null)
                    permissionRequester.onActivityResult(requestCode, resultCode, data);
                break;
            case 10002:
                if (upgradeManager != null)
                    upgradeManager.handleActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_MANAGE_OVERLAY_PERMISSION:
                // After one second, overlayAllowed follows the real permission. On denial the
                // switch is unchecked; its listener then sees overlayAllowed already false and
                // only stops the preview.
                final Switch stWidget = (Switch) findViewById(R.id.stWidget);
                stWidget.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Below M this runnable does nothing, because the switch listener already
                        // set overlayAllowed directly there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            View layoutWidget = findViewById(R.id.layoutWidgetTime);

                            if (Settings.canDrawOverlays(SettingActivity.this)) {
                                overlayAllowed = true;

                                layoutWidget.setVisibility(View.VISIBLE);
                            } else {
                                stWidget.setChecked(false);

                                layoutWidget.setVisibility(View.GONE);
                            }
                        }
                    }
                }, 1000);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences pref = CommFuncs.getPrefs(SettingActivity.this);
        int originalTheme = pref.getInt("index_theme", R.id.rbSummer);
        int originalAlarm = pref.getInt("index_alarm", R.string.effect_1);
        boolean originalOverlayAllowed = pref.getBoolean("permission_overlay", false);
        int originalVolumeIndex = pref.getInt("index_volume", 5);

        boolean updated = false;
        // The intent that started this screen is reused as the result data.
        Intent intent = getIntent();
        SharedPreferences.Editor editor = CommFuncs.getPrefs(SettingActivity.this).edit();
        if (themeSelection != originalTheme) {
            updated = true;
            editor.putInt("index_theme", themeSelection);

            intent.putExtra("updated_theme", true);
        }
        else {
            intent.putExtra("updated_theme", false);
        }

        if (purchased) {
            updated = true;
            intent.putExtra("purchased", true);
        }

        // Maps type plus selection back to a label id; for example, rbVibrator with rbAlarm2 gives
        // vibrator_2.
        if (alarmType == R.id.rbSoundEffect) {
            switch (effectSelection) {
                case R.id.rbAlarm1:
                    alarmLabelRes = R.string.effect_1;
                    break;
                case R.id.rbAlarm2:
                    alarmLabelRes = R.string.effect_2;
                    break;
                case R.id.rbAlarm3:
                    alarmLabelRes = R.string.effect_3;
                    break;
            }
        } else if (alarmType == R.id.rbVibrator) {
            switch (vibratorSelection) {
                case R.id.rbAlarm1:
                    alarmLabelRes = R.string.vibrator_1;
                    break;
                case R.id.rbAlarm2:
                    alarmLabelRes = R.string.vibrator_2;
                    break;
                case R.id.rbAlarm3:
                    alarmLabelRes = R.string.vibrator_3;
                    break;
            }
        }
        else if (alarmType == R.id.rbMusic) {
            alarmLabelRes = R.string.alarm_user;
        }

        if (alarmLabelRes != originalAlarm) {
            updated = true;
            editor.putInt("index_alarm", alarmLabelRes);
            intent.putExtra("updated_alarm", true);
        }
        else {
            intent.putExtra("updated_alarm", false);
        }

        // An overlay change is written and applied here only if nothing has marked updated yet;
        // otherwise the final apply below writes it with the rest. NotiService is told with type
        // "widget".
        if (overlayAllowed != originalOverlayAllowed) {
            editor.putBoolean("permission_overlay", overlayAllowed);
            // when nothing else changed, the final apply below is skipped
            if (!updated)
                editor.apply();

            Intent serviceIntent = new Intent(this, NotiService.class);
            serviceIntent.setAction("net.garralin.timer.CMD_SETTING");
            serviceIntent.putExtra("type", "widget");
            startService(serviceIntent);
        }

        // The widget time was already saved by its dialog, so only the service command is sent
        // here.
        if (originalWidgetTime != widgetTime) {
            Intent serviceIntent = new Intent(this, NotiService.class);
            serviceIntent.setAction("net.garralin.timer.CMD_SETTING");
            serviceIntent.putExtra("type", "startTime");
            startService(serviceIntent);
        }

        // Same apply rule as the overlay case: written at once only if nothing has marked updated
        // yet.
        if (volumeIndex != originalVolumeIndex) {
            editor.putInt("index_volume", volumeIndex);
            if (!updated)
                editor.apply();
        }

        // Ring preferences were already written by their dialogs; a single "ring_time" command
        // covers any mix of the three changes.
        if (ringTimeIndex != originalRingTimeIndex || ringCountIndex != originalRingCountIndex || ringRepeatIndex != originalRingRepeatIndex) {
            Intent serviceIntent = new Intent(this, NotiService.class);
            serviceIntent.setAction("net.garralin.timer.CMD_SETTING");
            serviceIntent.putExtra("type", "ring_time");
            startService(serviceIntent);
        }

        if (updated) {
            editor.apply();
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        if ( toolBar != null ) {
            setSupportActionBar(toolBar);

            // The toolbar title is taken from the action string of the launching intent.
            toolBar.setTitle(getIntent().getAction());
            toolBar.setNavigationIcon(R.drawable.ic_back);

            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        permissionRequester = new PermissionRequester(this);
        // The requester asks only for READ_EXTERNAL_STORAGE, which the music button needs before
        // it opens the chooser.
        permissionRequester.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        SharedPreferences pref = CommFuncs.getPrefs(this);
        themeSelection = pref.getInt("index_theme", R.id.rbSummer);
        alarmLabelRes = pref.getInt("index_alarm", R.string.effect_1);
        overlayAllowed = pref.getBoolean("permission_overlay", false);
        volumeIndex = pref.getInt("index_volume", 10);

        // Chained assignments set the working and original values together, so any difference at
        // back press comes from a dialog pick.
        ringTimeIndex = originalRingTimeIndex = pref.getInt("index_ring_time", R.id.rbAlarm_30s);
        ringCountIndex = originalRingCountIndex = pref.getInt("index_ring_count", R.id.rbRepeat3);
        ringRepeatIndex = originalRingRepeatIndex = pref.getInt("index_ring_repeat", R.id.rbAlarm_5m);

        widgetTime = originalWidgetTime = pref.getInt("index_widget_time", R.id.rbAlarm_10m);

        isPro = pref.getBoolean("bSKU_PRO", false);
        if (isPro == false) {
            String base64 = "vPyLivUVHe+mBAoZuvn9+zXesjtBwLd/cL6MxirXNGpIqvx6ubsJvZCrU8hPbkDmXArbuSO0c2Wa\n" +
                    "SbzuFu6IIaJR7J+Jl6qO9PONmYvJvL3Un4CWY8oIh4OIgIPgM4HltaivZJhF+kCu9kDN+C9FQ63S\n" +
                    "zq6RhzWh0HMa+CC/A/I46BNnX9jNz/Xj4rZ/zUogRsDKKhzvKLf9gHzeFlbm65z2bH9v/ZTZ4ccW\n" +
                    "luyQMk8CDeSLB6t1JlU4tUV6a8kpGXzf4LimOBJDxTynnu0upqlQXu7M/arwD/1KHGri+Xjmoyen\n" +
                    "LW5oHjjaNcB4jdlf4VmtU6EBql8RyF5k1nANQfTkM5a0bWCeTOToQMfqSpkSR8fj28158IFHE85m\n" +
                    "0A5qQFtJd+5vVjzFimlWRpQpINOpF2Fihsz1qnRh0/ncSmi2yi4uxYcqHcAsBNXjTrkvkAXcwbpU\n" +
                    "lW6qPlwqgvo2OMwxU6otCyxILeXms4aYJuBObHhx6UXUZ2MxJUWgbUx83PDip5spwc94a9S0G2Ka\n" +
                    "tg==";
            // The encoded string goes through CommFuncs.decrypt before it reaches
            // ProUpgradeManager.
            upgradeManager = new ProUpgradeManager(this, CommFuncs.decrypt(this, base64), new ProUpgradeManager.UpgradeCallback() {
                @Override
                public void onPurchased() {
                    // Hiding the upgrade section takes effect at once; the purchased flag makes
                    // onBackPressed return RESULT_OK with a "purchased" extra.
                    isPro = true;
                    purchased = true;
                    findViewById(R.id.layoutUpgrade).setVisibility(View.GONE);
                }

                @Override
                public void onProStatusLoaded(boolean hasPro, String price) {
                    // Until this callback runs, the upgrade button shows a setup error instead of
                    // starting a purchase. The price is shown only when it is non-empty.
                    billingReady = true;

                    isPro = hasPro;

                    TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
                    if (price != null && price.length() > 0) {
                        tvPrice.setVisibility(View.VISIBLE);
                        tvPrice.setText(price);
                    }
                }
            });

            Button btUpgrade = (Button) findViewById(R.id.btUpgrade);
            btUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (billingReady)
                        upgradeManager.purchase();
                    else
                        Toast.makeText(SettingActivity.this, R.string.inappbill_setup_error, Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            findViewById(R.id.layoutUpgrade).setVisibility(View.GONE);
        }

        final RadioGroup rgTheme = (RadioGroup) findViewById(R.id.rgTheme);
        selectTheme(themeSelection);
        rgTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int key) {
                stopAlarmPreview();

                if (themeSelection == key)
                    return;

                if (isPro) {
                    selectTheme(key);
                } else {
                    rgTheme.check(themeSelection);

                    Toast.makeText(SettingActivity.this, R.string.upgrade_limit, Toast.LENGTH_LONG).show();
                    return;
                }

                themeSelection = key;

                showCountdownPreview();
            }
        });

        // Maps the stored label id to a type and a selection. An unknown value leaves alarmType at
        // 0 and keeps the default selections.
        switch(alarmLabelRes)
        {
            case R.string.alarm_user:
                alarmType = R.id.rbMusic;
                break;
            case R.string.effect_1:
                alarmType = R.id.rbSoundEffect;
                effectSelection = R.id.rbAlarm1;
                break;
            case R.string.effect_2:
                alarmType = R.id.rbSoundEffect;
                effectSelection = R.id.rbAlarm2;
                break;
            case R.string.effect_3:
                alarmType = R.id.rbSoundEffect;
                effectSelection = R.id.rbAlarm3;
                break;
            case R.string.vibrator_1:
                alarmType = R.id.rbVibrator;
                vibratorSelection = R.id.rbAlarm1;
                break;
            case R.string.vibrator_2:
                alarmType = R.id.rbVibrator;
                vibratorSelection = R.id.rbAlarm2;
                break;
            case R.string.vibrator_3:
                alarmType = R.id.rbVibrator;
                vibratorSelection = R.id.rbAlarm3;
                break;
        }

        final RadioGroup rgAlarmType = (RadioGroup) findViewById(R.id.rgAlarmType);
        rgAlarmType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int key) {
                // Repeats of the current type are ignored, which is what keeps updateAlarmViews'
                // own check call from restarting the preview.
                if (alarmType != key) {
                    alarmType = key;

                    playAlarmPreview();
                    updateAlarmViews();
                }
            }
        });

        RadioGroup rgAlarmValue = (RadioGroup) findViewById(R.id.rgAlarmValue);
        rgAlarmValue.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Equal ids return early; this covers the check calls made by updateAlarmViews.
                if (alarmType == R.id.rbSoundEffect ) {
                    if (effectSelection == checkedId)
                        return;

                    effectSelection = checkedId;
                } else if (alarmType == R.id.rbVibrator) {
                    if (vibratorSelection == checkedId)
                        return;

                    vibratorSelection = checkedId;
                }

                playAlarmPreview();
                updateAlarmViews();
            }
        });

        // Initial sync; the check calls inside it match the fields, so neither listener starts a
        // preview.
        updateAlarmViews();

        Button btAlarm = (Button) findViewById(R.id.btAlarm);
        btAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAlarmPreview();

                // The chooser opens only from permissionCallback.onAllGranted, and the pick comes
                // back as REQUEST_CHOOSE_MUSIC.
                permissionRequester.setRationale(getString(R.string.folder_permission_explain), getString(R.string.folder_permission_request))
                        .setCallback(permissionCallback)
                        .request();
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ivVolumeIcon = (ImageView) findViewById(R.id.ivVolume);
        if (volumeIndex == 0)
            ivVolumeIcon.setImageResource(R.drawable.alarm_mute);
        SeekBar seekBar = (SeekBar) findViewById(R.id.sbVolume);
        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(volumeMax);
        // A stored volume above this device's maximum is lowered and saved; for example, a maximum
        // of 15 with a stored 20 gives 12.
        if (volumeIndex > volumeMax) {
            volumeIndex = volumeMax - 3;

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("index_volume", volumeIndex);
            editor.apply();
        }
        // Progress is set before the listener is attached, so the stream volume is not changed at
        // startup.
        seekBar.setProgress(volumeIndex);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AppLog.debug("SettingActivity", "SeekBar = " + progress);
                volumeIndex = progress;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_PLAY_SOUND);

                if (volumeIndex == 0) {
                    ivVolumeIcon.setImageResource(R.drawable.alarm_mute);
                }
                else {
                    ivVolumeIcon.setImageResource(R.drawable.alarm_volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The widget-time row is visible only while overlayAllowed is true.
        final View layoutWidget = findViewById(R.id.layoutWidgetTime);
        if (overlayAllowed)
            layoutWidget.setVisibility(View.VISIBLE);
        else
            layoutWidget.setVisibility(View.GONE);

        showCountdownPreview();

        final Switch stWidget = (Switch) findViewById(R.id.stWidget);
        stWidget.setChecked(overlayAllowed);
        stWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopAlarmPreview();

                if (overlayAllowed != isChecked) {
                    if (isChecked == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(SettingActivity.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSION);
                        } else {
                            overlayAllowed = true;
                        }
                    } else {
                        overlayAllowed = false;
                    }
                    if (overlayAllowed)
                        layoutWidget.setVisibility(View.VISIBLE);
                    else
                        layoutWidget.setVisibility(View.GONE);
                }
            }
        });

        final Button btWidgetTime = (Button) findViewById(R.id.btWidgetTime);
        btWidgetTime.setText(commFuncs.getAlarmLabelRes(widgetTime, true));
        btWidgetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmPreview();

                // Mode 3 of RingOptionDialog picks the widget time; the choice is saved at once,
                // and onBackPressed only notifies the service.
                RingOptionDialog dialog = new RingOptionDialog(v.getContext(),
                        v,
                        3,
                        new RingOptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                widgetTime = index;

                                btWidgetTime.setText(commFuncs.getAlarmLabelRes(widgetTime, true));

                                SharedPreferences.Editor editor = CommFuncs.getPrefs(SettingActivity.this).edit();
                                editor.putInt("index_widget_time", widgetTime);
                                editor.apply();
                            }
                        });
                dialog.show();
            }
        });
        final View layoutAlarmRepeat = findViewById(R.id.layoutAlarmRepeat);

        final Button btRingTime = (Button) findViewById(R.id.btRingTime);
        btRingTime.setText(commFuncs.getAlarmLabelRes(ringTimeIndex, false));
        btRingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmPreview();

                // Mode 0 picks the ring time; choosing rbAlarm_none hides the repeat section,
                // since there is nothing to repeat.
                RingOptionDialog dialog = new RingOptionDialog(v.getContext(),
                        v,
                        0,
                        new RingOptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                ringTimeIndex = index;

                                btRingTime.setText(commFuncs.getAlarmLabelRes(ringTimeIndex, false));

                                SharedPreferences.Editor editor = CommFuncs.getPrefs(SettingActivity.this).edit();
                                editor.putInt("index_ring_time", ringTimeIndex);
                                editor.apply();

                                if (ringTimeIndex == R.id.rbAlarm_none)
                                    layoutAlarmRepeat.setVisibility(View.GONE);
                                else
                                    layoutAlarmRepeat.setVisibility(View.VISIBLE);

                            }
                        });
                dialog.show();
            }
        });
        final Button btRingRepeatCount = (Button) findViewById(R.id.btRingRepeatCount);
        btRingRepeatCount.setText(commFuncs.getRepeatLabelRes(ringCountIndex));
        btRingRepeatCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmPreview();

                // Mode 1 picks the repeat count, labelled through getRepeatLabelRes instead of
                // getAlarmLabelRes.
                RingOptionDialog dialog = new RingOptionDialog(v.getContext(),
                        v,
                        1,
                        new RingOptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                ringCountIndex = index;

                                btRingRepeatCount.setText(commFuncs.getRepeatLabelRes(ringCountIndex));

                                SharedPreferences.Editor editor = CommFuncs.getPrefs(SettingActivity.this).edit();
                                editor.putInt("index_ring_count", ringCountIndex);
                                editor.apply();
                            }
                        });
                dialog.show();
            }
        });
        final Button btRingRepeatInterval = (Button) findViewById(R.id.btRingRepeatInterval);
        btRingRepeatInterval.setText(commFuncs.getAlarmLabelRes(ringRepeatIndex, true));
        btRingRepeatInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmPreview();

                // Mode 2 picks the repeat interval; the label, the saving and the service notice
                // follow the same pattern as the ring-time picker.
                RingOptionDialog dialog = new RingOptionDialog(v.getContext(),
                        v,
                        2,
                        new RingOptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int index) {
                                ringRepeatIndex = index;

                                btRingRepeatInterval.setText(commFuncs.getAlarmLabelRes(ringRepeatIndex, true));

                                SharedPreferences.Editor editor = CommFuncs.getPrefs(SettingActivity.this).edit();
                                editor.putInt("index_ring_repeat", ringRepeatIndex);
                                editor.apply();
                            }
                        });
                dialog.show();
            }
        });
        // Applies the same hiding rule at startup, before any dialog is used.
        if (ringTimeIndex == R.id.rbAlarm_none)
            layoutAlarmRepeat.setVisibility(View.GONE);

        TextView tvLicense = (TextView) findViewById(R.id.tvLicense);
        tvLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmPreview();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_open_source_license)));
                startActivity(intent);
            }
        });

        TextView tvUserExplain = (TextView) findViewById(R.id.tvUserExplain);
        TextView tvWidgetExplain = (TextView) findViewById(R.id.tvWidgetExplain);
        // From M on, different explanation texts are shown, matching the runtime storage
        // permission and the overlay settings screen used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvUserExplain.setText(R.string.alarm_user_m);
            tvWidgetExplain.setText(R.string.widget_explain_m);
        }
        else {
            tvUserExplain.setText(R.string.alarm_user);
            tvWidgetExplain.setText(R.string.widget_explain);
        }
    }

    @Override
    protected void onDestroy() {
        stopAlarmPreview();

        if (upgradeManager != null)
            upgradeManager.dispose();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (permissionRequester != null)
                    permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
                else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Receives the result of the storage permission request started by the music button.
     */
    PermissionRequester.PermissionCallback permissionCallback = new PermissionRequester.PermissionCallback() {
        @Override
        public void onAllGranted() {
            // Opens a chooser for any audio content; its result comes back to onActivityResult as
            // REQUEST_CHOOSE_MUSIC.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(Intent.createChooser(intent, "Select music"), REQUEST_CHOOSE_MUSIC);
        }

        @Override
        public void onPermissionsDenied(ArrayList<String> denied) {
            for( String permission : denied) {
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                    Snackbar.make(findViewById(R.id.layoutSetting), R.string.folder_permission_explain, Snackbar.LENGTH_LONG)
                            .setAction(R.string.permission_dlg_setting, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    permissionRequester.request();
                                }
                            }).show();
            }
        }
    };
}
