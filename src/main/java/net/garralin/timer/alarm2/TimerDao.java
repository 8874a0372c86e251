/*
 * Stores Timer objects in an SQLite database with two tables keyed by title: Timer holds
 * running-timer state and TimerSet holds saved presets with only count and set time. Every public
 * method opens its own connection through the helper, runs one query or a loop of updates, and
 * closes the connection before returning. The list readers build Timer objects column by column
 * and use Timer.isInvalid to separate bad rows. They delete those rows only after their own
 * connection is closed, because deleteTimer opens a fresh connection. The helper is created only
 * for a non-null Context, so callers must supply one before using any other method.
 */
package net.garralin.timer.alarm2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.garralin.timer.Utils.AppLog;

public class TimerDao {
    // Timer 테이블
    private final String timerTable = "Timer";
    // Timer Set 테이블
    private final String timerSetTable = "TimerSet";

    // DBHelper
    private DbHelper helper;

    // DB Helper
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * The factory argument is passed through unchanged; the constructor below passes null,
         * which selects the default cursor.
         */
        DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs only for a new database and already creates sys_alarm. A fresh install at version 2
         * therefore never goes through onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Timer 테이블
            db.execSQL("create table " + timerTable + " (" +
                    "title text not null primary key, " +
                    "start_time integer, " +
                    "count integer, " +
                    "set_time integer, " +
                    "rest_time integer, " +
                    "create_time integer, " +
                    "state integer, " +
                    "sys_alarm integer)");
            // Timer Set 테이블
            db.execSQL("create table " + timerSetTable + " (" +
                    "title text not null primary key, " +
                    "count integer, " +
                    "set_time integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only old version 1 is handled: a version 1 database lacks sys_alarm, and adding it
            // with DEFAULT 0 gives existing rows a sysAlarm of 0.
            switch (oldVersion) {
                case 1 :
                    // 타이머 테이블 : System Alram 칼럼을 추가한다.
                    try {
                        db.beginTransaction();
                        db.execSQL("ALTER TABLE " + timerTable + " ADD COLUMN " + "sys_alarm INTEGER DEFAULT 0");
                        db.setTransactionSuccessful();
                    } catch (IllegalStateException e) {
                        AppLog.error("DBAlarm", e.getMessage());
                    } finally {
                        // endTransaction rolls the ALTER back unless setTransactionSuccessful was
                        // reached, so a logged IllegalStateException leaves the schema unchanged.
                        db.endTransaction();
                    }
                    break;
            }
        }
    }

    // 생성자
    public TimerDao(Context context) {
        if (context != null) {
            // Version 2 is what makes onUpgrade run for databases created at version 1.
            helper = new DbHelper(context, "timer.db", null, 2);
        }
    }

    // 유효한 타이머를 모두 조회한다.
    public ArrayList<Timer> getActiveTimers() {
        ArrayList<Timer> datas = new ArrayList<>();
        ArrayList<Timer> invalids = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Rows come newest first by create_time. The getLong/getInt indices below follow this
        // column array's order, so adding a column here means shifting every index.
        Cursor cursor = db.query(timerTable, new String[]{
                "title", "start_time", "count", "set_time", "rest_time", "create_time", "state", "sys_alarm"}, null, null, null, null, "create_time DESC");
        if (cursor != null) {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Timer timer = new Timer();
                timer.title = cursor.getString(0);
                timer.startTime = cursor.getLong(1);
                timer.count = cursor.getLong(2);
                timer.setTime = cursor.getLong(3);
                timer.restTime = cursor.getLong(4);
                timer.createTime = cursor.getLong(5);
                timer.state = cursor.getInt(6);
                timer.sysAlarm = cursor.getLong(7);
                // A row is invalid when state is outside 1..4 or any of start_time, set_time or
                // create_time is 0 or less. For example, a row with state 1 but start_time 0 goes
                // to invalids.
                if (timer.isInvalid()) {
                    invalids.add(timer);
                } else {
                    datas.add(timer);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();

        // 잘못된 타이머 정보는 삭제한다.
        for (Timer timer : invalids) {
            // Each call removes the row from the Timer table for good, so one bad read permanently
            // drops that timer.
            deleteTimer(timer.title);
        }

        return datas;
    }

    // 실행 중인 타이머를 조회한다.
    public ArrayList<Timer> getRunningTimers() {
        ArrayList<Timer> datas = new ArrayList<>();
        ArrayList<Timer> invalids = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only state 1 is selected. In Timer.tick, state 1 is the state that counts down and turns
        // into 4 when restTime reaches 0.
        Cursor cursor = db.query(timerTable, new String[]{
                "title", "start_time", "count", "set_time", "rest_time", "create_time", "state", "sys_alarm"}, "state = ?", new String[]{String.valueOf(1)}, null, null, "create_time DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Timer timer = new Timer();
                timer.title = cursor.getString(0);
                timer.startTime = cursor.getLong(1);
                timer.count = cursor.getLong(2);
                timer.setTime = cursor.getLong(3);
                timer.restTime = cursor.getLong(4);
                timer.createTime = cursor.getLong(5);
                timer.state = cursor.getInt(6);
                timer.sysAlarm = cursor.getLong(7);
                if (timer.isInvalid()) {
                    invalids.add(timer);
                } else {
                    datas.add(timer);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();

        // 잘못된 타이머 정보는 삭제한다.
        for (Timer timer : invalids) {
            deleteTimer(timer.title);
        }

        return datas;
    }

    // 타이머를 조회한다.
    public Timer findTimer(String title) {
        Timer timer = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        // title is left out of the column list because it is already known, so the indices are one
        // lower than in getActiveTimers.
        Cursor cursor = db.query(timerTable, new String[]{
                "start_time", "count", "set_time", "rest_time", "create_time", "state", "sys_alarm"}, "title = ?", new String[]{title}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                timer = new Timer();
                timer.title = title;
                timer.startTime = cursor.getLong(0);
                timer.count = cursor.getLong(1);
                timer.setTime = cursor.getLong(2);
                timer.restTime = cursor.getLong(3);
                timer.createTime = cursor.getLong(4);
                timer.state = cursor.getInt(5);
                timer.sysAlarm = cursor.getLong(6);
                // Unlike the list readers, an invalid row is only hidden here and stays in the
                // table.
                if (timer.isInvalid()) {
                    // 잘못된 타이머 정보는 무시한다.
                    timer = null;
                }
            }
            cursor.close();
        }
        db.close();
        return timer;
    }

    // 타이머를 추가한다.
    public void insertTimer(Timer timer) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("title", timer.title);
        values.put("start_time", timer.startTime);
        values.put("count", timer.count);
        values.put("set_time", timer.setTime);
        values.put("rest_time", timer.restTime);
        values.put("create_time", timer.createTime);
        values.put("state", timer.state);
        values.put("sys_alarm", timer.sysAlarm);
        // CONFLICT_REPLACE means inserting an existing title overwrites that row instead of
        // failing, so this also serves as an upsert.
        db.insertWithOnConflict(timerTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // 타이머를 수정한다.
    public void updateTimer(Timer timer) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("start_time", timer.startTime);
        values.put("count", timer.count);
        values.put("set_time", timer.setTime);
        values.put("rest_time", timer.restTime);
        values.put("create_time", timer.createTime);
        values.put("state", timer.state);
        values.put("sys_alarm", timer.sysAlarm);
        // title is the key and is not written, so a timer cannot be renamed here. A title with no
        // row changes nothing and inserts nothing.
        db.update(timerTable, values, "title = ?", new String[]{timer.title});
        db.close();
    }

    // 타이머 상태를 변경한다.
    public void updateTimerState(Timer timer) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("state", timer.state);
        db.update(timerTable, values, "title = ?", new String[]{timer.title});
        db.close();
    }

    // 타이머를 업데이트한다.
    public void updateTimers(ArrayList<Timer> datas) {
        // One ContentValues is reused, which works because each pass puts the same four keys and
        // overwrites the previous timer's values. set_time, create_time and sys_alarm stay as
        // stored.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Timer timer : datas) {
            if (!timer.isInvalid()) {
                values.put("start_time", timer.startTime);
                values.put("count", timer.count);
                values.put("rest_time", timer.restTime);
                values.put("state", timer.state);
                db.update(timerTable, values, "title = ?", new String[]{timer.title});
            }
        }
        db.close();
    }

    // 타이머 유무를 조회한다.
    public boolean hasTimer(String title) {
        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        // The selected column is the table's count column, not COUNT(*). The cursor therefore has
        // one row per matching title, which is 0 or 1 because title is the primary key.
        Cursor cursor = db.rawQuery("SELECT count" + " FROM " + timerTable + " WHERE" + " title = ?", new String[]{String.valueOf(title)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }

        db.close();
        return result;
    }

    // 타이머를 삭제한다.
    public void deleteTimer(String title) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(timerTable, "title = ?", new String[]{title});
        db.close();
    }

    // 타이머 세트를 조회한다.
    public ArrayList<Timer> getTimerSets() {
        ArrayList<Timer> datas = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Presets are returned alphabetically by title. Only title, count and setTime are filled,
        // so startTime and createTime stay 0, and Timer.isInvalid would report these objects as
        // invalid.
        Cursor cursor = db.query(timerSetTable, new String[]{"title", "count", "set_time"}, null, null, null, null, "title ASC");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Timer timer = new Timer();
                timer.title = cursor.getString(0);
                timer.count = cursor.getLong(1);
                timer.setTime = cursor.getLong(2);
                datas.add(timer);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return datas;
    }

    // 타이머 세트를 추가한다.
    public void insertTimerSet(Timer timer) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("title", timer.title);
        values.put("count", timer.count);
        values.put("set_time", timer.setTime);
        // Saving a preset under an existing title replaces the old preset.
        db.insertWithOnConflict(timerSetTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // 타이머 세트를 업데이트한다.
    public void updateTimerSet(String oldTitle, Timer timer) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put("title", timer.title);
        values.put("count", timer.count);
        values.put("set_time", timer.setTime);
        // The row is found by oldTitle and its title column is rewritten with timer.title, which
        // is how a preset is renamed.
        db.update(timerSetTable, values, "title = ?", new String[]{oldTitle});
        db.close();
    }

    // 타이머 세트 유무를 조회한다.
    public boolean hasTimerSet(String title) {
        boolean result = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        // As in hasTimer, the result is true exactly when a preset row with this title exists.
        Cursor cursor = db.rawQuery("SELECT count" + " FROM " + timerSetTable + " WHERE" + " title = ?", new String[]{String.valueOf(title)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }

        db.close();
        return result;
    }

    // 타이머 세트를 삭제한다.
    public void deleteTimerSet(String title) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // No row matching the title simply deletes nothing.
        db.delete(timerSetTable, "title = ?", new String[]{title});
        db.close();
    }
}
