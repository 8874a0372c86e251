/*
 * Keeps two lists of alert entries, Expire and Next, in alert.db, both tables having the same
 * columns, and returns them as plain AlertItem objects. Rows belonging to an alarm are found by
 * its id column, and rows belonging to a timer by their title. Because of this, every delete,
 * update and lookup branches on item.type, and items of any other type are left unchanged. Each
 * method opens and closes the database itself.
 */
package net.garralin.timer.alarm2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AlertDatabase
{
	// This database contains two tables, one for Expired Alert entries and another one
	//  for Next Alert entries. Alarms and Timers both use this database.

	// The Expire table stores info about any Expired Alarms and Timers.

	// The Next table holds the upcoming Alerts; ordered by alertTime, its earliest
	//  entry is the next upcoming Alert.

	private AlertDbHelper dbHelper;
	private final String expireTable="Expire";
	private final String nextTable="Next";

	public AlertDatabase(Context context)
	{
		if ( context != null ) {
			// onUpgrade is empty, so raising this version without adding upgrade code leaves the
			// existing tables unchanged.
			this.dbHelper=new AlertDbHelper( context, "alert.db", null, 1 );
		}
	}

	private class AlertDbHelper extends SQLiteOpenHelper
	{
		AlertDbHelper( Context context, String name, SQLiteDatabase.CursorFactory factory, int version )
		{
			super( context, name, factory, version );
		}

		@Override
		public void onCreate( SQLiteDatabase sqLiteDatabase )
		{
			// The id column holds the AlertItem's own id, such as an alarm's _id in alarm.db, and
			// is separate from this table's _id.
			sqLiteDatabase.execSQL("create table "+expireTable
					+" (_id integer primary key autoincrement,"
					+" type integer, title text, id integer, alert_time integer)"
			);
			sqLiteDatabase.execSQL("create table "+nextTable
					+" (_id integer primary key autoincrement,"
					+" type integer, title text, id integer, alert_time integer)"
			);
		}

		// Called when the version number of the provided database is different from the current version
		@Override
		public void onUpgrade( SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion )
		{
		}
	}

	/**
	 * Returns entries in insertion order, as new AlertItem objects rather than Alarm objects.
	 */
	public ArrayList<AlertItem> getExpiredAlerts()
	{
		ArrayList<AlertItem> data=new ArrayList<>();
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor;
		String orderby="_id ASC";
		cursor=database.query( expireTable, new String [] { "type", "title", "id", "alert_time" },
				null, null, null, null, orderby );
		if ( cursor != null ) {
			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				AlertItem item=new AlertItem();
				item.type=cursor.getInt( 0 );
				item.title=cursor.getString( 1 );
				item.id=cursor.getLong( 2 );
				item.alertTime=cursor.getLong( 3 );
				data.add( item );
				cursor.moveToNext();
			}
			cursor.close();
		}
		database.close();
		return data;
	}

	public void insertExpire( AlertItem item ) {
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "type", item.type );
		content.put( "title", item.title );
		content.put( "id", item.id  );
		content.put( "alert_time", item.alertTime );
		// No column but _id is unique, and _id is not supplied, so repeated calls store duplicates
		// unless the caller checks existsInExpire first.
		database.insertWithOnConflict( expireTable, null, content,
				SQLiteDatabase.CONFLICT_REPLACE );
		database.close();
	}

	/**
	 * Sorted by alert_time, so element 0 is the earliest upcoming alert; the order of equal times
	 * is not fixed.
	 */
	public ArrayList<AlertItem> getNextAlerts()
	{
		ArrayList<AlertItem> data=new ArrayList<>();
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor;
		String orderby="alert_time ASC";
		cursor=database.query( nextTable, new String [] { "type", "title", "id", "alert_time" },
				null, null, null, null, orderby );
		if ( cursor != null ) {
			cursor.moveToFirst();
			while ( !cursor.isAfterLast() ) {
				AlertItem item=new AlertItem();
				item.type=cursor.getInt( 0 );
				item.title=cursor.getString( 1 );
				item.id=cursor.getLong( 2 );
				item.alertTime=cursor.getLong( 3 );
				data.add( item );
				cursor.moveToNext();
			}
			cursor.close();
		}
		database.close();
		return data;
	}

	public void insertNext( AlertItem item ) {
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		content.put( "type", item.type );
		content.put( "title", item.title );
		content.put( "id", item.id  );
		content.put( "alert_time", item.alertTime );
		database.insertWithOnConflict( nextTable, null, content,
				SQLiteDatabase.CONFLICT_REPLACE );
		database.close();
	}

	public void clearExpire() {
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		// Removes every row; AUTOINCREMENT still does not reuse earlier _id values.
		database.delete( expireTable, null, null );
		database.close();
	}

	/**
	 * Removes every matching row: all Expire rows for an alarm id, or every timer row sharing the
	 * title.
	 */
	public void deleteExpire( AlertItem item ) {
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		if ( item.type == AlertItem.ALARM ) {
			database.delete( expireTable, "id = ?", new String [] { Long.toString( item.id) } );
		} else if ( item.type == AlertItem.TIMER ) {
			database.delete( expireTable, "title = ?", new String [] { item.title } );
		}
		database.close();
	}

	public void clearNext() {
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		database.delete( nextTable, null, null );
		database.close();
	}

	public void deleteNext( AlertItem item ) {
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		if ( item.type == AlertItem.ALARM ) {
			database.delete( nextTable, "id = ?", new String [] { Long.toString( item.id) } );
		} else if ( item.type == AlertItem.TIMER ) {
			database.delete( nextTable, "title = ?", new String [] { item.title } );
		}
		database.close();
	}

	/**
	 * Counts rows with DatabaseUtils.queryNumEntries, without loading them.
	 */
	public long getNextCount() {
		long count=0;
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		count=DatabaseUtils.queryNumEntries( database, nextTable );
		database.close();
		return count;
	}

	/**
	 * Returns false for a null item or an item of any other type, since no query runs and cursor
	 * stays null.
	 */
	public boolean existsInExpire( AlertItem item )
	{
		boolean found=false;
		SQLiteDatabase database=dbHelper.getReadableDatabase();
		Cursor cursor=null;
		if( item != null ) {
			if ( item.type == AlertItem.ALARM ) {
				cursor=database.rawQuery(
						"SELECT alert_time FROM "+expireTable
								+" WHERE id = '"+item.id+"'", null
				);
			} else if ( item.type == AlertItem.TIMER ){
				// Title is user text, so bind it instead of concatenating
				cursor=database.rawQuery(
						"SELECT alert_time FROM "+expireTable
								+" WHERE title = ?", new String [] { String.valueOf( item.title ) }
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

	// Copies the item's title into its matching entries in the Next and
	//  Expire tables.
	public void updateTitle( AlertItem item ) {
		ContentValues content=new ContentValues();
		SQLiteDatabase database=dbHelper.getWritableDatabase();
		// A null item opens and closes the database without changing anything.
		if ( item != null ) {
			content.put( "title", item.title );
			if ( item.type == AlertItem.ALARM ) {
				// Alarm rows are found by id, so the new title replaces whatever title they held.
				database.update( nextTable, content, "id = ?", new String [] { Long.toString( item.id) } );
			} else if ( item.type == AlertItem.TIMER ) {
				database.update( nextTable, content, "title = ?", new String [] { item.title } );
			}
			if ( item.type == AlertItem.ALARM ) {
				database.update( expireTable, content, "id = ?", new String [] { Long.toString( item.id) } );
			} else if ( item.type == AlertItem.TIMER ) {
				database.update( expireTable, content, "title = ?", new String [] { item.title } );
			}
		}
		database.close();
	}

}
