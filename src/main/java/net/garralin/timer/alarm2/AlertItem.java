package net.garralin.timer.alarm2;

import java.util.ArrayList;

// An AlertItem is the base class for an upcoming or pending (expired) Alert.
// An Alarm is a specific type derived from AlertItem.
public class AlertItem
{
	/**
	 * Values stored in the type column of the alert tables.
	 */
	public static final int TIMER=1;
	public static final int ALARM=2;

	public int type=0;
	public String title=null;
	public long id=-1;
	public long alertTime=0;

	// Returns true if [list] holds a matching entry: Alarms are matched
	//  by [id], Timers by [title].
	public boolean isDuplicateOf( ArrayList<AlertItem> list )
	{
		if ( list != null && list.size() > 0 ) {
			for ( AlertItem other : list ) {
				if ( other.type == AlertItem.ALARM ) {
					if ( other.id == id ) return true;
				} else if ( other.type == AlertItem.TIMER ) {
					if ( other.title != null ) {
						if ( other.title.equals( title ) ) return true;
					}
				}
			}
		}
		return false;
	}

}
