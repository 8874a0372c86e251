/*
 * Stores Alarm objects in the "Alarm" table of alarm.db through a private SQLiteOpenHelper at
 * schema version 2, with one column per Alarm field. Each public method opens the database, runs
 * one query or write, and closes it again, so no connection is kept between calls. Readers build
 * new Alarm objects by reading cursor columns by position, and writers copy the fields into
 * ContentValues. insertAlarm writes the new row's _id back into the Alarm, and later calls to
 * updateAlarm, setEnabled, setTitle, setLatestTime and deleteAlarm use that _id to find the row.
 */
package net.garralin.timer.alarm2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.garralin.timer.Utils.AppLog;

public class AlarmDatabase
{
	/**
	 * Stays null when the constructor gets a null Context, and every method then fails on first
	 * use, so callers must pass a real Context.
	 */
	private AlarmDbHelper dbHelper;

	private final String tableName="Alarm";

	public AlarmDatabase(Context context)
	{
		if ( context != null ) {
			// Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored
			// version on the next open.
			this.dbHelper=new AlarmDbHelper( context, "alarm.db", null, 2 );
		}
	}

	private class AlarmDbHelper extends SQLiteOpenHelper
	{
		AlarmDbHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version )
		{
			super( context, name, factory, version );
		}

		@Override
		public void onCreate( SQLiteDatabase sqLiteDatabase )
		{
			// Column mapping: set_time=timeOfDay, repeat=repeatMask, once=onceDate,
			// latest=latestTime, _on=enabled, sys_alarm=systemAlarm.
			sqLiteDatabase.execSQL("create table "+tableName
					+" (_id integer primary key autoincrement,"
					+" title text, set_time integer, repeat integer, once integer, latest integer,"
					+" mode integer, _on integer, sys_alarm integer)"
			);
		}

		// Called when the version number of the provided database is different from the current version
		@Override
		public void onUpgrade( SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion )
		{
			// Only a version-1 database needs work: it gets sys_alarm with default 0, so existing
			// rows read back systemAlarm 0. Any other old version falls through to default and is
			// left as it is.
			switch ( previousVersion ) {
			default:
				break;
			case 1:
				try {
					sqLiteDatabase.beginTransaction();
					sqLiteDatabase.execSQL( "ALTER TABLE "+tableName
							+" ADD COLUMN sys_alarm INTEGER DEFAULT 0");
					sqLiteDatabase.setTransactionSuccessful();
				} catch( IllegalStateException ex ) {
					AppLog.error( "DBAlarm", ex.getMessage() );
				} finally {
					// Runs even after an exception; if setTransactionSuccessful was not reached,
					// the ALTER is rolled back.
					sqLiteDatabase.endTransaction();
				}
				break;
			}
		}
	}

	public ArrayList<Alarm> getAllAlarms()
	{
		ArrayList<Alarm> data=new ArrayList<>();
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor;
		// Sort in _id ascending order which is the create order.
		String orderby="_id ASC";
		// The projection order fixes the indexes 0..8 used by the getters below; reordering one
		// requires reordering the other.
		cursor=database.query( tableName,
				new String [] { "_id", "title", "set_time", "repeat", "once",
						"latest", "mode", "_on", "sys_alarm"},
				null, null, null, null,
				orderby );
		if ( cursor != null ) {
			// On an empty result, moveToFirst leaves isAfterLast true, so the loop is skipped and
			// an empty list is returned.
			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				Alarm alarm=new Alarm();
				alarm.id=cursor.getLong( 0 );
				alarm.title=cursor.getString( 1 );
				alarm.timeOfDay=cursor.getLong( 2 );
				alarm.repeatMask=cursor.getLong( 3 );
				alarm.onceDate=cursor.getLong( 4 );
				alarm.latestTime=cursor.getLong( 5 );
				alarm.mode=cursor.getInt( 6 );
				alarm.enabled=cursor.getLong( 7 );
				alarm.systemAlarm=cursor.getLong( 8 );
				data.add( alarm );
				cursor.moveToNext();
			}
			cursor.close();
		}
		database.close();
		return data;
	}

	/**
	 * Returns null when no row has this _id; id is taken from the argument because _id is not in
	 * the projection.
	 */
	public Alarm getAlarmById( long id ) {
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor;
		cursor=database.query( tableName,
				new String [] { "title", "set_time", "repeat", "once", "latest", "mode", "_on", "sys_alarm"},
				"_id = ?", new String [] { Long.toString( id) }, null, null, null );
		Alarm alarm=null;
		if ( cursor != null ) {
			cursor.moveToFirst();
			if( !cursor.isAfterLast() ) {
				alarm=new Alarm();
				alarm.id=id;
				alarm.title=cursor.getString( 0 );
				alarm.timeOfDay=cursor.getLong( 1 );
				alarm.repeatMask=cursor.getLong( 2 );
				alarm.onceDate=cursor.getLong( 3 );
				alarm.latestTime=cursor.getLong( 4 );
				alarm.mode=cursor.getInt( 5 );
				alarm.enabled=cursor.getLong( 6 );
				alarm.systemAlarm=cursor.getLong( 7 );
			}
			cursor.close();
		}
		database.close();
		return alarm;
	}
	/**
	 * Writes only _on; an unknown id updates zero rows without error.
	 */
	public void setEnabled( long id, long value )
	{
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "_on", value );
		database.update( tableName, content, "_id = ?", new String [] { Long.toString( id) } );
		database.close();
	}

	public void setTitle( long id, String title )
	{
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "title", title );
		database.update( tableName, content, "_id = ?", new String [] { Long.toString( id) } );
		database.close();
	}

	public void insertAlarm( Alarm alarm )
	{
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "title", alarm.title );
		content.put( "set_time", alarm.timeOfDay );
		content.put( "repeat", alarm.repeatMask );
		content.put( "once", alarm.onceDate );
		content.put( "latest", alarm.latestTime );
		content.put( "mode", alarm.mode );
		content.put( "_on", alarm.enabled );
		content.put( "sys_alarm", alarm.systemAlarm );
		// _id is not supplied, so the only possible conflict is absent and each call adds a row;
		// the return value is the new rowid, or -1 on failure.
		long id=database.insertWithOnConflict( tableName, null, content, SQLiteDatabase.CONFLICT_REPLACE );
		database.close();
		// On failure alarm.id keeps its previous value.
		if ( id >= 0 ) {
			// Look up the _id of the inserted row
			database=dbHelper.getReadableDatabase();
			Cursor cursor=database.query( tableName, new String [] { "_id" },
					"rowid = "+id, null, null, null, null );
			if ( cursor != null ) {
				cursor.moveToFirst();
				if ( ! cursor.isAfterLast() ) {
					alarm.id=cursor.getLong( 0 );
				}
				cursor.close();
			}
			database.close();
		}
	}

	/**
	 * Matches only rows whose _on is exactly 1, and any other non-zero value is skipped. Because
	 * _on is left out of the projection, sys_alarm sits at index 7.
	 */
	public ArrayList<Alarm> getEnabledAlarms( )
	{
		ArrayList<Alarm> data = new ArrayList<>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor;
		// Sort in _id ascending order which is the create order.
		String orderby = "_id ASC";
		cursor = database.query(tableName,
				new String[]{"_id", "title", "set_time", "repeat", "once",
						// Omits column _on since we'll implicitly set enabled==1
						"latest", "mode", "sys_alarm" },
				"_on = ?", new String[]{"1"} ,null, null,
				orderby);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Alarm alarm = new Alarm();
				alarm.id = cursor.getLong(0);
				alarm.title = cursor.getString(1);
				alarm.timeOfDay = cursor.getLong(2);
				alarm.repeatMask = cursor.getLong(3);
				alarm.onceDate = cursor.getLong(4);
				alarm.latestTime = cursor.getLong(5);
				alarm.mode = cursor.getInt(6);
				alarm.enabled = 1;
				alarm.systemAlarm = cursor.getLong(7);
				data.add(alarm);
				cursor.moveToNext();
			}
			cursor.close();
		}
		database.close();
		return data;
	}

	/**
	 * An id with no row deletes nothing.
	 */
	public void deleteAlarm( long id )
	{
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		database.delete( tableName, "_id = ?", new String[] { Long.toString(id) } );
		database.close();
	}

	public void setLatestTime( long id, long millis ) {
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "latest", millis );
		database.update( tableName, content, "_id = ?", new String [] { Long.toString( id ) } );
		database.close();
	}

	/**
	 * Finds the row by alarm.id, so the alarm must have been inserted or loaded first; an id of -1
	 * updates nothing.
	 */
	public void updateAlarm( Alarm alarm )
	{
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "title", alarm.title );
		content.put( "set_time", alarm.timeOfDay );
		content.put( "repeat", alarm.repeatMask );
		content.put( "once", alarm.onceDate );
		content.put( "latest", alarm.latestTime );
		content.put( "mode", alarm.mode );
		content.put( "_on", alarm.enabled );
		content.put( "sys_alarm", alarm.systemAlarm );
		database.update( tableName, content, "_id = ?", new String[] { Long.toString(alarm.id) } );
		database.close();
	}

	/**
	 * One-off alarms match on once and set_time, repeating ones on repeat and set_time; title and
	 * enabled are ignored. An alarm already stored matches its own row, and a null alarm returns
	 * false.
	 */
	public boolean alarmExists( Alarm alarm ) {
		boolean found=false;
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor=null;
		if ( alarm != null ) {
			if ( alarm.mode == 0 ) {
				// The quoted numbers still compare numerically, because SQLite applies the
				// columns' integer affinity to the text literal.
				cursor=database.rawQuery(
						"SELECT _id FROM "+tableName
								+" WHERE once = '"+alarm.onceDate+"'"
								+" AND set_time = '"+alarm.timeOfDay+"'", null
				);
			} else {
				cursor=database.rawQuery(
						"SELECT _id FROM "+tableName
								+" WHERE repeat = '"+alarm.repeatMask+"'"
								+" AND set_time = '"+alarm.timeOfDay+"'", null
				);
			}
			if ( cursor != null ) {
				if ( cursor.getCount() > 0 ) found=true;
				cursor.close();
			}
		}
		database.close();
		return found;
	}
}
