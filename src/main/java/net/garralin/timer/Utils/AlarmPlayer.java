/*
 * Plays the alarm chosen in preferences, either a looping sound on the music stream or a repeating
 * vibration, and shares that output among several named alarms. startAlarm records each tag in
 * activeAlarms, but only the first tag of a run starts output; later tags just join the list.
 * stopAlarm removes one tag, or every tag when given null. Only when the list empties does it
 * restore the saved music volume, release the player and cancel vibration. The MediaPlayer is
 * static, so every instance shares one player.
 */
package net.garralin.timer.Utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.garralin.timer.R;

public class AlarmPlayer {
    /**
     * Static, so a player started through one instance is seen by all; startAlarm creates one only
     * while this is null.
     */
    private static MediaPlayer player = null;
    private Context context = null;
    private Vibrator vibrator = null;
    /**
     * Music-stream volume read just before playback starts, written back when the last alarm stops
     * or when loading fails.
     */
    private int prevVolume = 5;
    /**
     * Tags of alarms currently ringing; startAlarm's isAlarmActive check keeps duplicates out, and
     * an empty list means nothing is playing.
     */
    private ArrayList<String> activeAlarms = new ArrayList<String>();

    public AlarmPlayer(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Linear search by equals; a null tag matches no entry and returns false.
     */
    public boolean isAlarmActive(String tag){
        for(String entry : activeAlarms) {
            if (entry.equals(tag))
                return true;
        }
        return false;
    }

    public void startAlarm(String tag) {
        if(isAlarmActive(tag))
            return;

        AppLog.debug("AlarmPlay", "palyAlarm 재생 타이틀 =" + tag);
        // Sound or vibration is already running for another alarm
        if (activeAlarms.size() > 0) {
            activeAlarms.add(tag);
            return;
        }

        SharedPreferences prefs = CommFuncs.getPrefs(context);
        Uri soundFile = null;
        long[] vibPattern = null;

        // The stored value is a string resource id naming the choice. An id matching no case, or a
        // user file that is unreadable or missing, leaves both soundFile and vibPattern null, so
        // nothing plays but the tag is still recorded.
        int selAlarm = prefs.getInt("index_alarm", R.string.effect_1);
        switch (selAlarm) {
            case R.string.effect_1:
                soundFile = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.effect_1);
                break;
            case R.string.effect_2:
                soundFile = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.effect_2);
                break;
            case R.string.effect_3:
                soundFile = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.effect_3);
                break;
            case R.string.vibrator_1:
                // Patterns are wait, on, off in milliseconds; all three buzz for 500 ms and differ
                // only in the pause.
                vibPattern = new long[]{0, 500, 500};
                break;
            case R.string.vibrator_2:
                vibPattern = new long[]{0, 500, 1500};
                break;
            case R.string.vibrator_3:
                vibPattern = new long[]{0, 500, 3000};
                break;
            case R.string.alarm_user:
                // The custom file is used only when storage read permission is held and the stored
                // path still exists.
                if (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String path = prefs.getString("alarm_path", null);
                    if(path != null && new File(path).exists())
                        soundFile = Uri.fromFile(new File(path));
                }
                break;
        }
        if (soundFile != null) {
            // When a player already exists no new one is made, and the tag is still recorded at
            // the end.
            if (player == null) {
                if(vibrator != null)
                    vibrator.cancel();
                try {
                    AudioManager audioM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int curVolume = prefs.getInt("index_volume", 10);
                    int maxVolume = audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // A stored volume above the stream maximum is clamped to three below it and
                    // saved back; for example a stored 10 on a stream whose maximum is 7 becomes
                    // 4.
                    if (curVolume > maxVolume) {
                        curVolume = maxVolume - 3;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("index_volume", curVolume);
                        editor.apply();
                    }
                    prevVolume = audioM.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioM.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_PLAY_SOUND);

                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(context, soundFile);
                    player.setLooping(true);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a load failure the player is released and the user's volume put back. The
                    // tag is not recorded, so a later start may retry it.
                    player.release();
                    player = null;
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_PLAY_SOUND);
                    return;
                }
            }
        } else {
            if (vibPattern != null) {
                // Repeat index 0 loops the pattern until cancel is called, either in stopAlarm or
                // before a sound starts.
                if(vibrator != null)
                    vibrator.vibrate(vibPattern, 0);
            }
        }
        activeAlarms.add(tag);
    }

    public void stopAlarm(String tag) {
        AppLog.debug("AlarmPlay", "stopAlarm 재생 타이틀 =" + tag);
        // An unknown non-null tag is ignored; a null tag falls through and clears every alarm.
        if(tag != null && !isAlarmActive(tag))
            return;
        if(tag != null){
            for(String entry : activeAlarms){
                if(entry.equals(tag)){
                    // The break right after the removal keeps the for-each iterator from advancing
                    // over the changed list.
                    activeAlarms.remove(entry);
                    break;
                }
            }
        }else{
            activeAlarms.clear();
        }

        // Output stops only once no tag remains, so while other alarms are active the shared sound
        // or vibration keeps going.
        if (activeAlarms.size() <= 0) {
            if (player != null) {
                AudioManager audioM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioM.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_PLAY_SOUND);

                player.stop();
                player.release();
                player = null;
            }
            if (vibrator != null)
                vibrator.cancel();
        }
    }
}
