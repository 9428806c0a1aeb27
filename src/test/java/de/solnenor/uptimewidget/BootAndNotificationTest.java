/*
 * Checks the start-up path and the uptime notification. It covers what a boot broadcast starts
 * (the widget redraw, job 1, the TICK alarm and the service) and how the service builds its
 * foreground notification. It also covers how a TICK redraws that notification or cancels it, and
 * what ending the service removes. Each test stores its settings through prefs before it sends a
 * broadcast. send and place idle the main looper, so the work is done before the asserts run.
 */
package de.solnenor.uptimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BootAndNotificationTest extends AppTestBase {

	@Test
	public void bootTicksTheWidgetsSchedulesTheJobAndStartsTheServiceWhenOn() {
		// The widget is placed at clock zero and then 5 minutes pass, so the boot's redraw shows
		// the compact "00:05".
		place(UptimeWidget_1x1.class, 1);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		prefs.setShowNotification(true);
		send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals("00:05", text(1, R.id.widget_uptime));
		assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
		// The service is started only while the notification setting is on; the second boot below,
		// with it off, starts none.
		assertEquals(UptimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		prefs.setShowNotification(false);
		send(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * cancel removes an alarm only if its PendingIntent matches the registered one, so this uses
	 * the same request code 0 and the same TICK action.
	 */
	private void cancelTickAlarm() {
		app.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(app, 0, new Intent(TICK), 0));
	}

	@Test
	public void bootSetsTheAlarmForAlwaysNotifyWithoutWidgetOrForRecordBest() {
		// The widget receivers set the TICK alarm on their first broadcast only (Robolectric keeps
		// one instance of each), so once it is cancelled only StartupReceiver can set it again.
		send(TICK);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Each row holds always-notify, record-best and the expected alarm count. With neither
		// setting on there is no alarm; either one alone sets one.
		String[][] cases = {{"false", "false", "0"}, {"true", "false", "1"}, {"false", "true", "1"}};
		for (String[] c : cases) {
			cancelTickAlarm();
			prefs.setShowNotificationAlways(Boolean.parseBoolean(c[0]));
			prefs.setRecordBestUptime(Boolean.parseBoolean(c[1]));
			send(Intent.ACTION_BOOT_COMPLETED);
			assertEquals(Integer.parseInt(c[2]), alarms.getScheduledAlarms().size());
		}
		// Once a widget exists, a boot with always-notify on leaves the alarm count at 0.
		place(UptimeWidget_2x1.class, 2);
		cancelTickAlarm();
		prefs.setShowNotificationAlways(true);
		prefs.setRecordBestUptime(false);
		send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void serviceShowsTheUptimeAsForegroundNotificationAndRedrawsItOnTick() throws Exception {
		prefs.setShowNotification(true);
		prefs.setShowBestUptime(true);
		// A best of 90061 seconds is 86400 + 3600 + 60 + 1, hence "1 day, 01:01:01". The clock at
		// 3600 seconds gives the title "0 days, 01:00:00".
		prefs.setUptime(90061);
		place(UptimeWidget_1x1.class, 1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3600));
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<UptimeService> controller = Robolectric.buildService(UptimeService.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(BaseUptimeWidget.channelId, notification.getChannelId());
		assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
		assertEquals("0 days, 01:00:00", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Best: 1 day, 01:01:01", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's tap intent is a broadcast addressed to the 1x1 provider, so that
		// receiver handles the tap.
		Intent touch = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.example.uptimewidget.TOUCH_NOTICICATION_ACTION", touch.getAction());
		assertEquals(UptimeWidget_1x1.class.getName(), touch.getComponent().getClassName());

		// After 60 more seconds, a TICK alone must repost notification 1 reading "01:01:00". With
		// best hidden, the text becomes empty rather than absent.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		prefs.setShowBestUptime(false);
		send(TICK);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(manager).getNotification(1);
		assertEquals("0 days, 01:01:00", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With the icon shown the channel has low importance; the next test expects MIN when the
		// no-icon setting is on.
		assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(BaseUptimeWidget.channelId).getImportance());

		// Destroying the service must clear its notification and unregister its TickReceiver.
		controller.destroy();
		assertEquals(0, manager.getActiveNotifications().length);
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(TICK)).stream()
				.anyMatch(receiver -> receiver instanceof UptimeService.TickReceiver));
	}

	@Test
	public void withoutWidgetOrAlwaysTheTickCancelsTheNotification() {
		// No widget is placed here, so the first TICK cancels the notification; turning
		// always-notify on makes the next TICK post it again.
		prefs.setShowNotification(true);
		prefs.setShowNoIcon(true);
		Robolectric.buildService(UptimeService.class).create().startCommand(0, 1);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel(BaseUptimeWidget.channelId).getImportance());
		assertEquals(1, manager.getActiveNotifications().length);

		send(TICK);
		assertEquals(0, manager.getActiveNotifications().length);

		prefs.setShowNotificationAlways(true);
		send(TICK);
		assertEquals(1, manager.getActiveNotifications().length);
	}
}
