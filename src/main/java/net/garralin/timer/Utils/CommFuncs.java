/*
 * Shared helpers for the timer app. Static methods read preferences, format dates and clock times,
 * decrypt a Base64 AES string and measure the display. Instance methods map radio-button ids to
 * repeat counts, delays, label string ids and a countdown toast. initDisplayMetrics fills the
 * static layout fields, which stay at zero or false until it is called with an Activity. The id
 * mappings come in pairs, getRepeatCount with getRepeatLabelRes and getAlarmDelay with
 * getAlarmLabelRes, and each pair uses the same fallback, so a value and its label agree.
 */
package net.garralin.timer.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.garralin.timer.R;
import net.garralin.timer.alarm2.AlertItem;

public class CommFuncs {
    /**
     * Set by initDisplayMetrics from the application's debuggable flag, and false when the package
     * lookup fails.
     */
    public static boolean isDebuggable = false;
    /**
     * Pixels per dp; zero until initDisplayMetrics runs.
     */
    public static float density = 0;
    public static int contentWidth = 0;
    public static int panelWidth = 0;
    public static int statusBarHeight = 0;

    /**
     * Every caller in this document reads the same private preference file, named by a string
     * resource.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_pref), Context.MODE_PRIVATE);
    }

    /**
     * Korean-labelled date with AM/PM and 12-hour time, in the device's default time zone.
     */
    public static String formatFullDate(long dispTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy년 MM월 dd일 a hh시 mm분 ss초", Locale.KOREAN);
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(dispTime);

        return format.format(calDate.getTime());
    }

    /**
     * time is an offset in milliseconds, and hours are not reduced modulo 24. In 12-hour mode 13
     * becomes 1 and 0 becomes 12, so 47100000 ms (13 h 5 min) gives "01 : 05", and "13 : 05" in
     * 24-hour mode.
     */
    public static String formatClock(long time, boolean is24Clock) {
        long totalSeconds = (time / 1000L);
        long hours = (totalSeconds / 3600L);
        long minutes = (totalSeconds % 3600L) / 60L;

        if (!is24Clock) {
            if (hours > 12L) {
                hours -= 12L;
            }
            if (hours == 0L) {
                hours = 12L;
            }
        }

        return String.format(Locale.KOREA, "%02d : %02d", hours, minutes);
    }

    /**
     * Returns null for null or empty input, and also for any failure in Base64 decoding, cipher
     * setup or decryption, because every exception is caught here.
     */
    public static String decrypt(Context context, String data) {
        String plain = null;

        if (data != null && data.length() > 0) {
            // Key is the package name, padded or cut to 16 bytes
            String keyStr = context.getPackageName();
            // A short name is topped up with the digit string's characters from its own length up
            // to 16; a 12-character name gets the four characters at positions 12 to 15.
            if (keyStr.length() < 16)
                keyStr += "01234567890123456789".substring(keyStr.length(), 16);
            else
                keyStr = keyStr.substring(0, 16);

            // getBytes uses the default charset; package names are ASCII, so the 16 characters
            // give a 16-byte, 128-bit AES key.
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
            try {
                Cipher aes = Cipher.getInstance("AES");
                aes.init(Cipher.DECRYPT_MODE, key);
                byte[] decodeBytes = Base64.decode(data, Base64.DEFAULT);
                // The decrypted bytes are read as UTF-8.
                plain = new String(aes.doFinal(decodeBytes), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return plain;
    }

    public static void initDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics report the full display size, including areas taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        PackageManager pm = activity.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
            isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            isDebuggable = false;
        }

        density = metrics.density;

        // Width is compared in dp. At 360 dp or more the content is fixed at 360 dp and the panel
        // at 100 dp; narrower screens use the full width and give the panel what is left after 260
        // dp. For example 320 dp at density 2 is 640 px, so panel = 640 - 520 = 120 px.
        if((metrics.widthPixels / density) >= 360){
            contentWidth = (int)(360 * density);
            panelWidth = (int)(100 * density);
        }else {
            contentWidth = metrics.widthPixels;
            panelWidth = contentWidth - (int)(260 * density);
        }

        // The platform's own status bar dimension is preferred. The fixed pixel table is only a
        // fallback by density bucket, and unlisted densities take the extra-high value.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        } else {
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    statusBarHeight = 19;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    statusBarHeight = 25;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    statusBarHeight = 38;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    statusBarHeight = 50;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    statusBarHeight = 72;
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    statusBarHeight = 96;
                    break;
                default:
                    statusBarHeight = 50;
                    break;
            }
        }
    }

    /**
     * Seconds are shown only when non-zero. Korean and Japanese put the AM/PM marker first; every
     * other language gets an English 12-hour format with the marker last.
     */
    public static String formatTimeOfDay(long time) {
        SimpleDateFormat format;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int sec = calendar.get(Calendar.SECOND);

        switch (Locale.getDefault().getLanguage()) {
            case "ko":
                if (sec == 0)
                    format = new SimpleDateFormat("a hh:mm", Locale.KOREAN);
                else
                    format = new SimpleDateFormat("a hh:mm:ss", Locale.KOREAN);
                break;
            case "ja":
                if (sec == 0)
                    format = new SimpleDateFormat("a hh:mm", Locale.JAPANESE);
                else
                    format = new SimpleDateFormat("a hh:mm:ss", Locale.JAPANESE);
                break;
            default:
                if (sec == 0)
                    format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                else
                    format = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
                break;
        }

        return format.format(calendar.getTime());
    }

    /**
     * Continuous repeat is encoded as -1; any id other than the two listed buttons gives 3.
     */
    public int getRepeatCount(int resID) {
        int count = 3;
        switch (resID) {
            case R.id.rbRepeat5:
                count = 5;
                break;
            case R.id.rbRepeatCont:
                count = -1;
                break;
            default:
                count = 3;
                break;
        }

        return count;
    }

    /**
     * Returns milliseconds, where -1 means none. An id matching no case keeps the starting value:
     * 10 minutes for a timer, -1 otherwise.
     */
    public long getAlarmDelay(int resID, boolean isTimer) {
        long delay = isTimer ? 600000L : -1L;

        switch (resID) {
            case R.id.rbAlarm_30s:
                delay = 30000L;
                break;
            case R.id.rbAlarm_1m:
                delay = 60000L;
                break;
            case R.id.rbAlarm_2m:
                delay = 120000L;
                break;
            case R.id.rbAlarm_3m:
                delay = 180000L;
                break;
            case R.id.rbAlarm_4m:
                delay = 240000L;
                break;
            case R.id.rbAlarm_5m:
                delay = 300000L;
                break;
            case R.id.rbAlarm_10m:
                delay = 600000L;
                break;
            case R.id.rbAlarm_15m:
                delay = 900000L;
                break;
            case R.id.rbAlarm_20m:
                delay = 1200000L;
                break;
            case R.id.rbAlarm_25m:
                delay = 1500000L;
                break;
            case R.id.rbAlarm_30m:
                delay = 1800000L;
                break;
            case R.id.rbAlarm_1h:
                delay = 3600000L;
                break;
            case R.id.rbAlarm_none:
                delay = -1;
                break;
        }

        return delay;
    }

    /**
     * Returns the last path segment without its extension. "/music/song.mp3" gives "song";
     * "song.mp3" also gives "song", since slashPos is -1. "/a.b/c" gives "c" because the dot lies
     * before the last slash. A string with neither slash nor dot gives "", and a null str throws
     * NullPointerException.
     */
    public String getFileName(String str) {
        int slashPos = str.lastIndexOf("/");
        int dotPos = str.lastIndexOf(".");
        String result;

        if (dotPos < 0 && slashPos < 0) {
            result = "";
        } else {
            if (dotPos > slashPos) {
                result = str.substring(slashPos + 1, dotPos);
            } else {
                result = str.substring(slashPos + 1, str.length());
            }
        }

        return result;
    }

    /**
     * timeType AlertItem.ALARM or TIMER names what was set; any other value shows the snooze text.
     */
    public void showToastAfterTime(Context context, int timeType, long dispTime, long setupTime) {
        // delay is how far setupTime lies after dispTime, in milliseconds. A negative delay leaves
        // every unit at zero or below, so no unit text is added.
        long delay = setupTime - dispTime;

        long totalSeconds = (delay / 1000L);
        int seconds = (int) totalSeconds % 60;
        int minutes = (int) (totalSeconds / 60L) % 60;
        int hours = (int) (totalSeconds / 60L / 60L) % 24;
        // Days are not capped, so long delays still show the full count.
        int days = (int) (totalSeconds / 24L /60L /60L);

        // Round up to the next second
        long milliSeconds = delay % 1000;
        // A remainder of exactly 500 ms is not rounded. Carries ripple upward: 3599600 ms is 59
        // min 59 s plus 600 ms, which becomes exactly 1 hour.
        if (milliSeconds > 500) {
            seconds++;
            if (seconds == 60) {
                seconds = 0;
                minutes++;

            }

            if (minutes == 60) {
                minutes = 0;
                hours++;
            }

            if (hours == 24) {
                hours = 0;
                days++;
            }
        }

        String msg = "";
        String duration = "";

        // Korean and Japanese join the non-zero units with no separators; other languages build an
        // English list.
        switch (Locale.getDefault().getLanguage()) {
            case "ko":
                if (days > 0) {
                    duration += (days + "일");
                }
                if (hours > 0) {
                    duration += (hours + "시간");
                }
                if (minutes > 0) {
                    duration += (minutes + "분");
                }
                if (seconds > 0) {
                    duration += (seconds + "초");
                }

                if (timeType == AlertItem.ALARM) {
                    msg = duration + " 후에 알람이 울립니다.";
                } else if (timeType == AlertItem.TIMER){
                    msg = duration + " 후에 타이머가 울립니다.";
                } else {
                    msg = duration + " 후에 다시 울립니다.";
                }
                break;
            case "ja":
                if (days > 0) {
                    duration += (days + "日");
                }
                if (hours > 0) {
                    duration += (hours + "時間");
                }
                if (minutes > 0) {
                    duration += (minutes + "分");
                }
                if (seconds > 0) {
                    duration += (seconds + "秒");
                }

                if (timeType == AlertItem.ALARM) {
                    msg = duration + "後にアラームが鳴ります。";
                } else if (timeType == AlertItem.TIMER){
                    msg = duration + "後にタイマーが鳴ります。";
                } else {
                    msg = duration + "後に再び鳴ります。";
                }
                break;
            default:
                if (days > 0) {
                    if(days == 1) {
                        duration += "1 day";
                    }else {
                        duration += (days + " days");
                    }
                }
                // ", and " goes before the last non-zero unit and ", " before earlier ones. So 2 h
                // 5 min 3 s reads "2 hours, 5 minutes, and 3 seconds", and 1 day 2 h reads "1 day,
                // and 2 hours".
                if (duration.length() > 0 && (hours > 0)) {
                    if((minutes == 0) && (seconds == 0))
                        duration += ", and ";
                    else
                        duration += ", ";
                }
                if (hours > 0) {
                    if(hours == 1){
                        duration += "1 hour";
                    }else {
                        duration += (hours + " hours");
                    }
                }
                if (duration.length() > 0 && minutes > 0) {
                    if(seconds == 0)
                        duration += ", and ";
                    else
                        duration += ", ";
                }
                if (minutes > 0) {
                    if(minutes == 1) {
                        duration += (minutes + " minute");
                    }else{
                        duration += (minutes + " minutes");
                    }
                }
                if (duration.length() > 0 && seconds > 0) {
                    duration += ", and ";
                }
                if (seconds > 0) {
                    if(seconds == 1)
                        duration += (seconds + " second");
                    else
                        duration += (seconds + " seconds");
                }

                if (timeType == AlertItem.ALARM) {
                    msg = "Alarm set for " + duration + " from now.";
                } else if (timeType == AlertItem.TIMER){
                    msg = "Timer set for " + duration + " from now.";
                } else {
                    // The snooze text ends without a full stop, unlike the other two.
                    msg = "It rings again in " + duration;
                }
                break;
        }
        AppLog.debug("CommFuncs", "showToastAfterTime : msg = " + msg);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Mirrors getRepeatCount so the label matches the count, with the same three-repeat fallback.
     */
    public int getRepeatLabelRes(int resID) {
        int repeatLabelResID = R.string.repeat_3;

        switch (resID) {
            case R.id.rbRepeat5:
                repeatLabelResID = R.string.repeat_5;
                break;
            case R.id.rbRepeatCont:
                repeatLabelResID = R.string.repeat_cont;
                break;
            default:
                repeatLabelResID = R.string.repeat_3;
                break;
        }

        return repeatLabelResID;
    }

    /**
     * Mirrors getAlarmDelay, including its fallback of 10 minutes for a timer and none otherwise.
     */
    public int getAlarmLabelRes(int resID, boolean isTimer) {
        int alarmLabelResID = isTimer ? R.string.alarm_10m : R.string.alarm_none;

        switch (resID) {
            case R.id.rbAlarm_none:
                alarmLabelResID = R.string.alarm_none;
                break;
            case R.id.rbAlarm_30s:
                alarmLabelResID = R.string.alarm_30s;
                break;
            case R.id.rbAlarm_1m:
                alarmLabelResID = R.string.alarm_1m;
                break;
            case R.id.rbAlarm_2m:
                alarmLabelResID = R.string.alarm_2m;
                break;
            case R.id.rbAlarm_3m:
                alarmLabelResID = R.string.alarm_3m;
                break;
            case R.id.rbAlarm_4m:
                alarmLabelResID = R.string.alarm_4m;
                break;
            case R.id.rbAlarm_5m:
                alarmLabelResID = R.string.alarm_5m;
                break;
            case R.id.rbAlarm_10m:
                alarmLabelResID = R.string.alarm_10m;
                break;
            case R.id.rbAlarm_15m:
                alarmLabelResID = R.string.alarm_15m;
                break;
            case R.id.rbAlarm_20m:
                alarmLabelResID = R.string.alarm_20m;
                break;
            case R.id.rbAlarm_25m:
                alarmLabelResID = R.string.alarm_25m;
                break;
            case R.id.rbAlarm_30m:
                alarmLabelResID = R.string.alarm_30m;
                break;
            case R.id.rbAlarm_1h:
                alarmLabelResID = R.string.alarm_1h;
                break;
            default:
                alarmLabelResID = isTimer ? R.string.alarm_10m : R.string.alarm_none;
                break;
        }

        return alarmLabelResID;
    }

}
