/*
 * Foreground service that keeps an ongoing notification showing the current uptime and,
 * optionally, the best recorded uptime. onStartCommand builds the first notification and enters
 * the foreground. After that, each TICK broadcast reaches the receiver registered in onCreate. The
 * receiver rebuilds the text and either reposts the notification under id 1 or cancels it,
 * depending on the notification settings. The builder is created once, and later builds change
 * only the title and text.
 */
package de.solnenor.uptimewidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class UptimeService extends Service {

	/**
	 * An inner class, so it can read the service's prefs and call showNotification. It receives
	 * broadcasts between the registration in onCreate and the unregistration in onDestroy.
	 */
	protected class TickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A new formatter is created on each tick because format uses up its seconds.
			// setSeconds then reuses it for the best value, which is stored in seconds.
			UptimeFormatter uptime = new UptimeFormatter(prefs.isShowAwake());

			String textTitle = uptime.format(context, 0);
			String textText;

			if (prefs.isShowBestUptime()) {
				uptime.setSeconds((int) prefs.getUptime());
				textText = context.getString(R.string.best) + ": " + uptime.format(context, 0);
			} else {
				textText = "";
			}

			showNotification(textTitle, textText);
		}

	}

	private NotificationManager notificationManager;
	private UptimePrefs prefs;
	private final TickReceiver tickReceiver = new TickReceiver();
	private NotificationCompat.Builder builder;
	private Notification notification = null;

	protected Notification buildNotification(String title, String text) {
		// From Android O a notification needs a channel, and this one is created on every call.
		// Its importance is minimum when the no-icon option is on and low otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance;
			if (prefs.isShowNoIcon())
				importance = NotificationManager.IMPORTANCE_MIN;
			else
				importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(BaseUptimeWidget.channelId,
					getString(R.string.app_name), importance);
			notificationChannel.setShowBadge(false);
			if (notificationManager != null)
				notificationManager.createNotificationChannel(notificationChannel);
		}

		PendingIntent widgetPendingIntent = BroadcastUtils.createBroadcast(getApplicationContext(), "com.example.uptimewidget.TOUCH_NOTICICATION_ACTION");

		// Only the first build sets the icon, flags, priority and tap action. Later calls keep
		// these and swap only the title and text, so a changed no-icon setting takes effect once
		// the service is created again.
		if (this.notification == null) {
			int icon;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && prefs.isShowNoIcon()) {
				icon = R.drawable.blank;
			} else {
				icon = R.drawable.icon_notification;
			}

			builder = new NotificationCompat.Builder(getApplicationContext(), BaseUptimeWidget.channelId);

			builder.setSmallIcon(icon);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);
			builder.setShowWhen(false);
			builder.setWhen(Calendar.getInstance().getTimeInMillis());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && prefs.isShowNoIcon()) {
				builder.setPriority(Notification.PRIORITY_MIN);
			}

			builder.setUsesChronometer(false);

			builder.setContentIntent(widgetPendingIntent);

		} else {
			builder.setContentTitle(title).setContentText(text);
		}

		notification = builder.build();
		return notification;
	}

	protected void showNotification(String title, String text) {
		BaseUptimeWidget.setLocale(getApplicationContext(), prefs.getLanguage());

		// In effect, the notification shows when it is enabled and either the always option is on
		// or at least one widget exists. Otherwise all of the app's shown notifications are
		// cancelled.
		if (prefs.isShowNotification() && (prefs.isShowNotification() || prefs.isShowNotificationAlways())
				&& (prefs.isShowNotificationAlways() || BaseUptimeWidget.countWidgets(getApplicationContext()) != 0)) {
			// Id 1 is the same id passed to startForeground, so this updates that notification in
			// place.
			notificationManager.notify(1, buildNotification(title, text));
		} else {
			notificationManager.cancelAll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = new UptimePrefs(getApplicationContext());

		IntentFilter filter = new IntentFilter("com.example.uptimewidget.TICK");
		registerReceiver(tickReceiver, filter);

		BaseUptimeWidget.setLocale(getApplicationContext(), prefs.getLanguage());
		UptimeWidgetApplication.getInstance().applyLanguage(this);
	}

	@Override
	public void onDestroy() {
		// stopForeground(true) also removes the foreground notification. The receiver is
		// unregistered to pair with its registration in onCreate.
		stopForeground(true);
		notificationManager.cancelAll();

		unregisterReceiver(tickReceiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		UptimeFormatter uptime = new UptimeFormatter(prefs.isShowAwake());

		String textTitle = uptime.format(getApplicationContext(), 0);
		String textText;

		if (prefs.isShowBestUptime()) {
			uptime.setSeconds((int) prefs.getUptime());
			textText = getString(R.string.best) + ": " + uptime.format(getApplicationContext(), 0);
		} else {
			textText = "";
		}

		// START_STICKY asks the system to recreate the service after it has been killed.
		startForeground(1, buildNotification(textTitle, textText));

		return START_STICKY;
	}
}
