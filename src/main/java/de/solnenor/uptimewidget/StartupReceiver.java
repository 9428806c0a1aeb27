/*
 * Handles an incoming broadcast, logging its action, and re-establishes the app's periodic work
 * from stored settings. On Android 8 and later it sends a tick through BroadcastUtils and
 * schedules the job. When best uptime is recorded, or the always-on notification is wanted with no
 * widget placed, it sets an alarm that broadcasts the tick after the stored interval. It starts
 * the notification service when enabled and finally sets UptimeWidgetApplication.ready.
 */
package de.solnenor.uptimewidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class StartupReceiver extends BroadcastReceiver {
    @SuppressLint("ShortAlarm")
	@Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("uptimewidget", "Action: " + intent.getAction());
    	UptimePrefs settingsStore = new UptimePrefs(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    BroadcastUtils.broadcastToAll(context, new Intent("com.example.uptimewidget.TICK"));
			UptimeJobService.scheduleJob(context);
        }

        // && binds tighter than ||, so recording best uptime alone is enough to set the alarm.
        if (settingsStore.isShowNotificationAlways() && BaseUptimeWidget.countWidgets(context) == 0 || settingsStore.isRecordBestUptime()) {
	        	// The alarm value is in seconds, e.g. 300 becomes 300000 ms.
	        	long time = settingsStore.getAlarmValue() * 1000;
	            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	            Intent tickIntent = new Intent();
	            if (alarmManager == null) {
	            	return;
	            }
	 	        tickIntent.setAction("com.example.uptimewidget.TICK");
	 	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, tickIntent, 0);
	 	        // Before KitKat a repeating alarm starts at time 0, which has already passed, so
	 	        // it fires at once and then every interval; later versions set one exact alarm at
	 	        // now plus the interval.
	 	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		            alarmManager.setRepeating(AlarmManager.RTC, 0, time, pendingIntent);
		        } else {
		        	Calendar instance = Calendar.getInstance();
		        	instance.setTimeInMillis(System.currentTimeMillis());
		        	instance.add(Calendar.MILLISECOND, (int)time);
		            alarmManager.setExact(AlarmManager.RTC, instance.getTimeInMillis(), pendingIntent);
		        }
        }

        if (settingsStore.isShowNotification()) {
	        Intent serviceIntent = new Intent(context, UptimeService.class);
	        // Since Android 8 a service started from the background must be started as a
	        // foreground service.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        context.startForegroundService(serviceIntent);
            } else {
		        context.startService(serviceIntent);
            }
        }
               
        UptimeWidgetApplication.ready = true;
    }
}
