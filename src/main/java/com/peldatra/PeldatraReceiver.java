/*
 * Reschedules the notification service alarm when a broadcast arrives, using the frequency in
 * minutes from the settings.
 */
package com.peldatra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import library.SettingsObject;

public class PeldatraReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int nrOfMinutes = SettingsObject.getInstance(context).getFrequencyOfNotifications();
		AlarmManager scheduler = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent myIntent = new Intent(context,ServiceNotification.class);
		PendingIntent scheduledIntent = PendingIntent.getService(context,0,myIntent,0);
		// The same intent and request code 0 identify the earlier alarm, so cancelling it first
		// leaves a single schedule.
		scheduler.cancel(scheduledIntent);
		
		long initialStart = SystemClock.elapsedRealtime();
		// For 15 minutes, 1000 * 15 * 60 is 900000 ms; the first run comes one interval after now,
		// then roughly every interval.
		long timeToRefresh = 1000 * nrOfMinutes * 60;
		scheduler.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialStart + timeToRefresh, timeToRefresh, scheduledIntent);	

	}

}
