package com.lanbetec.cloud.sync.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Receives scheduled alarms, Wi-Fi supplicant state changes and new-picture broadcasts, and
 * reschedules the sync alarm from current preferences each time.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String DEBUG_TAG = "AlarmReceiver";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		boolean force = false;
		String action = intent.getAction();
		if(action.equals("android.net.wifi.supplicant.STATE_CHANGE")) { // give it time to connect to wifi
			// Reschedules 10 seconds later without blocking the receiver thread, so the Wi-Fi
			// check in setRepeatingAlarm sees the new connection state.
			final PendingResult pendingResult = goAsync();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AlarmReceiver.scheduleAlarms(context, false);
					pendingResult.finish();
				}
			}, 10 * 1000); // 10 seconds
			return;
		} else if (action.equals(Camera.ACTION_NEW_PICTURE)) { // if a new picture has been taken, automatically run the autosync service
			// New pictures are ignored unless camera auto sync is on; with it on, the alarm is
			// forced to repeat even when the sync interval is 0.
			boolean isCameraAutoSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cameraAutoSync", false); 
			if(!isCameraAutoSync) {
				return;
			} else { // force camera auto sync
				force = true;
				AutoSyncTask.photoForce = true;
			}
		}
		AlarmReceiver.scheduleAlarms(context, force);
	}

	/**
	 * An interval of 0 means a daily alarm unless forceRepeating is set, in which case it repeats
	 * every 30 minutes (1,800,000 ms).
	 */
	public static void scheduleAlarms(Context context, boolean forceRepeating) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Intent serviceIntent = new Intent(context, AutoSyncService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, serviceIntent, 0);
		String syncIntervalStr = prefs.getString("sync_interval", String.valueOf(30*60*1000)); // default 30 min
		long syncInterval = 30*60*1000; // 30 min by default
		try {
			// A non-numeric stored value leaves the 30 minute default in place.
			syncInterval = Long.parseLong(syncIntervalStr);
		} catch (Exception e) {}
		if(syncInterval == 0 && !forceRepeating) {
			setScheduledAlarm(context, pi);
		} else if(syncInterval == 0) {
			setRepeatingAlarm(context, pi, 30*60*1000); // set to default 30 minutes
		} else {
			setRepeatingAlarm(context, pi, syncInterval);
		}
	}
	
	/**
	 * Cancels the alarm when auto sync is off or Wi-Fi is required but absent; otherwise the first
	 * run fires immediately and then repeats every syncInterval ms.
	 */
	private static void setRepeatingAlarm(Context context, PendingIntent pi, long syncInterval) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoSync = prefs.getBoolean("autoSync", false);
		boolean wifiOnly = prefs.getBoolean("wifiOnly", true);
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Devices without Wi-Fi hardware return no Wi-Fi NetworkInfo, which counts as disconnected.
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.DISCONNECTED;
		boolean hasWifi = false;
		// CONNECTING counts as connected, so the alarm can be set before the link is fully up.
		if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			hasWifi = true;
		}
		if(!autoSync || (wifiOnly && !hasWifi)) {
			mgr.cancel(pi);
		} else {
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime(), syncInterval, pi);
		}
	}
	
	/**
	 * Fires daily starting at 00:00:01 tomorrow; because it is inexact, the system may shift each
	 * run.
	 */
	private static void setScheduledAlarm(Context context, PendingIntent pi) {
		Calendar date = Calendar.getInstance();
		//set the alarm start time to 00:00:01 AM of the next day
		date.setTimeInMillis(System.currentTimeMillis());
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 1);
		date.set(Calendar.MILLISECOND, 0);
		// Adding the day after zeroing the time always gives tomorrow, even when it is already
		// past midnight today.
		date.add(Calendar.DATE, 1);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		//repeat daily with an inexact repeat
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}
}
