/*
 * Schedules a repeating wake-up broadcast to HeartBeatBroadcastReceiver through the AlarmManager.
 * One shared instance keeps the Context and AlarmManager from its first caller. resetPullService
 * replaces any earlier alarm with one that fires now and then about every five minutes.
 */
package us.calnerio.android.infrastructure.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import us.calnerio.android.infrastructure.broadcastreceiver.HeartBeatBroadcastReceiver;

public class HeartBeatService
{

	private static HeartBeatService heartBeatService;
	private static String TAG = HeartBeatService.class.getName();
	private static int PULL_REQUEST_CODE = 333;
	public static String INTENT_ACTION = "alarm.peldavik.pull.action";
	private Context context;
    private AlarmManager alarmMgr;


	private HeartBeatService(Context context)
	{
		this.context = context;
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	}

	public static HeartBeatService getInstance(Context context)
	{
		// The instance is built once; the context passed by any later call is ignored.
		if(heartBeatService == null)
		{
			heartBeatService = new HeartBeatService(context);
		}

		return heartBeatService;
	}


	public void resetPullService()
	{
		Intent pintent = new Intent(context, HeartBeatBroadcastReceiver.class);
        pintent.setAction(INTENT_ACTION);
		Calendar today = Calendar.getInstance();
		// The same request code, receiver and action yield the same PendingIntent each time, so
		// the cancel below removes an alarm set by an earlier call.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, PULL_REQUEST_CODE, pintent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.alarmMgr.cancel(alarmIntent);
		// 300000 ms is five minutes; inexact repeating lets the system shift deliveries, and
		// RTC_WAKEUP wakes the device when an alarm is due.
		this.alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, today.getTimeInMillis(), 300000L, alarmIntent);
	}


}
