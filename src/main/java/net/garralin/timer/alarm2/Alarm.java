/*
 * Holds one alarm's schedule: a time of day, plus either a one-off date (mode 0) or a weekly
 * repeat mask in which each decimal digit stands for a weekday, with the lowest digit for Sunday.
 * computeNextTrigger combines these fields into the inherited alertTime, and sets it to -1 when no
 * trigger lies ahead. The other methods decode the same fields for display as AM/PM, weekday
 * names, hour and minute, or a date. advanceToNextDay moves a one-off alarm's date forward.
 */
package net.garralin.timer.alarm2;

import android.content.Context;
import android.view.View;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.garralin.timer.R;

public class Alarm extends AlertItem implements Serializable
{
	public long timeOfDay=0; // Time of day in millis since midnight
	/**
	 * Example: Monday and Friday give 10 + 100000 = 100010. computeNextTrigger and getRepeatText
	 * count a day only when its digit is exactly 1, while getRepeatDays counts any non-zero digit.
	 */
	public long repeatMask=0; // Repeat-on days as a series of digits, decimal
	public long onceDate=0; // Trigger date when not repeating, millis UTC
	public long latestTime=0; // Timestamp of when last alarm triggered
	public int mode=0; // 0=once, otherwise repeat
	public long enabled=0;
	public long systemAlarm=0;

	public boolean selected=false;
	public View view=null;

	public Alarm()
	{
		// The ALARM tag makes AlertItem.isDuplicateOf match this item by id rather than by title.
		type=AlertItem.ALARM;
	}

	public String getAmPm( Context context )
	{
		// Whole hours since midnight: 13:30 is 48,600,000 ms, which gives 48,600 s and then 13 h,
		// so the result is pm.
		long hours=(timeOfDay/1000)/3600;
		if ( hours >= 12 ) {
			return context.getString( R.string.pm );
		}
		return context.getString( R.string.am );
	}

	/**
	 * Leaves alertTime at -1 when nothing is ahead; a repeating alarm must fall strictly after
	 * currentTime.
	 */
	public void computeNextTrigger( long currentTime ) {
		alertTime=-1;

		if ( mode == 0 ) {
			// Set a non-repeating alarm
			alertTime=onceDate+timeOfDay;
			// A one-off time already in the past means there is no trigger; one exactly equal to
			// currentTime is kept.
			if ( alertTime < currentTime ) alertTime=-1;

		} else {
			// Repeat alarm
			long mask=repeatMask;
			ArrayList<Integer> days=new ArrayList<Integer>();
			// Digit positions 1..7 line up with Calendar.SUNDAY..SATURDAY, so days ends up in
			// ascending day-number order.
			for ( int i=1; i <= 7; i++ ) {
				if ( (mask%10) == 1 ) {
					days.add( i );		// Add matching 1=Sunday ... 7=Saturday
				}
				mask=mask/10;
			}
			// An all-zero mask has no days, so alertTime stays -1.
			if ( days.size() <= 0 ) return;
			// Found at least one day match
			int [] hourminute=getHourMinute();
			// The starting week comes from the device clock at call time, not from currentTime.
			Calendar nextTime=Calendar.getInstance();
			nextTime.set( Calendar.HOUR_OF_DAY, hourminute[0] );
			nextTime.set( Calendar.MINUTE, hourminute[1] );
			nextTime.set( Calendar.SECOND, 0 );
			nextTime.set( Calendar.MILLISECOND, 0 );

			for ( int day : days ) {
				nextTime.set( Calendar.DAY_OF_WEEK, day );
				long nextTimeMillis=nextTime.getTimeInMillis();
				if ( nextTimeMillis > currentTime) {
					// The matching day is still ahead this week
					alertTime=nextTimeMillis;
					break;
				}
			}
			if ( alertTime == -1 ) {
				// Next time has to be sometime next week
				nextTime.set( Calendar.DAY_OF_WEEK, days.get( 0 ) );
				nextTime.add( Calendar.DAY_OF_YEAR, 7 );
				for ( int day : days ) {
					nextTime.set( Calendar.DAY_OF_WEEK, day );
					long nextTimeMillis=nextTime.getTimeInMillis();
					if ( nextTimeMillis > currentTime ) {
						// First matching day that is still ahead
						alertTime=nextTimeMillis;
						break;
					}
				}
			}
		}
	}

	/**
	 * Index 0 is Sunday through 6 Saturday; a mask of zero or less yields all false.
	 */
	public boolean [] getRepeatDays()
	{
		boolean [] showdays=new boolean[7];

		for ( int i=0; i < showdays.length; i++ ) showdays[i]=false;

		if ( repeatMask > 0 ) {
			long mask=repeatMask;
			for ( int i=0; i < showdays.length; i++ ) {
				long value=mask%10;
				mask=mask/10;
				if ( value > 0 ) showdays[i]=true;
				else showdays[i]=false;
			}
		}
		return showdays;
	}

	/**
	 * Builds space-separated short day names, Sunday first, or returns an empty string when no
	 * digit is 1. Example: mask 100010 gives the Monday and Friday strings.
	 */
	public String getRepeatText( Context applicationContext )
	{
		String repeatStr="";
		long daysRepeat=repeatMask;
		long bitMask=1;
		if ( (daysRepeat%10) == bitMask ) {
			repeatStr=applicationContext.getString( R.string.sun);
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.mon );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.mon );
			}
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.tue );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.tue );
			}
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.wed );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.wed );
			}
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.thu );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.thu );
			}
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.fri );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.fri );
			}
		}
		daysRepeat=daysRepeat/10;
		if ( (daysRepeat%10) == bitMask ) {
			if ( repeatStr.length() == 0 ) {
				repeatStr=applicationContext.getString( R.string.sat );
			} else {
				repeatStr=repeatStr+" "+applicationContext.getString( R.string.sat );
			}
		}
		return repeatStr;
	}

	public int [] getHourMinute()
	{
		long secsInDay=timeOfDay/1000;
		// Example: 27,900,000 ms is 27,900 s, which is 465 min, so hour 7 and minute 45.
		int hour= ( (int) ((secsInDay/60)/60) )%100;
		int min=( (int) ((secsInDay/60))%60 );
		int [] hourmin=new int[2];
		hourmin[0]=hour;
		hourmin[1]=min;
		return hourmin;
	}

	public String formatOnceDate() {
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis( onceDate );
		DateFormat df=DateFormat.getDateInstance( DateFormat.LONG );
		df.setTimeZone( cal.getTimeZone() );
		return df.format( cal.getTime() );
	}

	/**
	 * Adds one calendar day in the default time zone, so across a daylight-saving change the step
	 * is not always 24 hours; repeating alarms are left unchanged.
	 */
	public void advanceToNextDay() {
		if ( mode == 0 ) {
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis( onceDate );
			cal.add( Calendar.DAY_OF_YEAR, 1 );
			onceDate=cal.getTimeInMillis();
		}
	}
}
