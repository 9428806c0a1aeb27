/*
 * Checks what the two widget providers draw and how they react. The drawing covers text formats,
 * colour, size, alignment and background taken from the stored settings. The reactions cover
 * touches, and the TICK alarm and the job that redraw the widgets. The tests also cover removing
 * the last widget and how total and best uptime are stored. place binds an id and sends
 * APPWIDGET_UPDATE, update resends it after a setting changes, and text reads a line back, or null
 * while that line is hidden.
 */
package de.solnenor.uptimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {

	@Test
	public void oneByOneShowsCompactTimesAndTheLinesTheSettingsAsk() {
		// 3600 seconds awake plus 86400 of deep sleep give an elapsed uptime of 90000 seconds,
		// shown as "01d:01:00". The awake line shows only the 3600, as "01:00".
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3600));
		ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(86400));
		prefs.setShowBestUptime(true);
		// The best of 120 seconds shows as "00:02". The stored current uptime equals the elapsed
		// 90000, so no reboot is counted, and the total reads 86400 + 90000 = 176400, "02d:01:00".
		prefs.setUptime(120);
		prefs.setTotalUptime(86400);
		prefs.setCurrentUptime(90000);
		// Opacity 50 turns the colour's alpha into 0x9B and keeps its RGB. Size 20 is taken in sp,
		// so the pixel size is 20 times scaledDensity.
		prefs.setFontColor(0xFFFF8000);
		prefs.setFontOpacity(50);
		prefs.setFontSize(20);
		place(UptimeWidget_1x1.class, 1);

		assertEquals("01d:01:00", text(1, R.id.widget_uptime));
		assertEquals("01:00", text(1, R.id.widget_uptime_awake));
		assertEquals("00:02", text(1, R.id.widget_best_uptime));
		assertEquals("02d:01:00", text(1, R.id.widget_total_uptime));
		TextView uptime = view(1).findViewById(R.id.widget_uptime);
		assertEquals(0x9BFF8000, uptime.getCurrentTextColor());
		assertEquals(20f * app.getResources().getDisplayMetrics().scaledDensity, uptime.getTextSize(), 0.01f);

		// With awake, best and total turned off, each of those text views is hidden after the next
		// update.
		prefs.setShowAwake(false);
		prefs.setShowBestUptime(false);
		prefs.setShowTotal(false);
		update(UptimeWidget_1x1.class, 1);
		assertNull(text(1, R.id.widget_uptime_awake));
		assertNull(text(1, R.id.widget_best_uptime));
		assertNull(text(1, R.id.widget_total_uptime));
	}

	@Test
	public void layoutAndBackgroundFollowTheSettings() {
		place(UptimeWidget_1x1.class, 1);
		place(UptimeWidget_2x1.class, 2);
		// Align 7 is outside 0 to 2 and ends centred, like 1. Background index 0 means no
		// background. Any index i above 0 is expected as background_1 + i - 1, so the test relies
		// on those drawables having consecutive ids.
		String[] aligns = {"0", "1", "2", "7"};
		int[] gravities = {Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.CENTER,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.CENTER};
		for (int i = 0; i < aligns.length; i++) {
			prefs.setTextAlign(aligns[i]);
			prefs.setListBackground(String.valueOf(i));
			update(UptimeWidget_1x1.class, 1);
			update(UptimeWidget_2x1.class, 2);
			for (int id = 1; id <= 2; id++) {
				assertEquals(aligns[i], gravities[i], ((LinearLayout) view(id)).getGravity());
				if (i == 0) {
					assertNull(view(id).getBackground());
				} else {
					int background = R.drawable.background_1 + i - 1;
					assertEquals(background, shadowOf(view(id).getBackground()).getCreatedFromResId());
				}
			}
		}
	}

	@Test
	public void twoByOneShowsTheLongFormatWithLabelsUnlessHidden() {
		// 90061 seconds is 1 day, 01:01:01. With no stored total, the total line equals the
		// current uptime.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(90061));
		prefs.setShowBestUptime(true);
		prefs.setUptime(7200);
		place(UptimeWidget_2x1.class, 2);
		assertEquals("1 day, 01:01:01", text(2, R.id.widget_uptime));
		assertEquals("Best: 0 days, 02:00:00", text(2, R.id.widget_best_uptime));
		assertEquals("Total: 1 day, 01:01:01", text(2, R.id.widget_total_uptime));

		// Hiding labels removes only the "Best: " and "Total: " prefixes; the times are unchanged.
		prefs.setHideAllLabel(true);
		update(UptimeWidget_2x1.class, 2);
		assertEquals("0 days, 02:00:00", text(2, R.id.widget_best_uptime));
		assertEquals("1 day, 01:01:01", text(2, R.id.widget_total_uptime));
	}

	@Test
	public void touchesOpenTheSettingsRedrawOrDoNothing() throws Exception {
		place(UptimeWidget_1x1.class, 1);
		place(UptimeWidget_2x1.class, 2);
		// Each row holds the touch action and the widget it belongs to; the notification touch is
		// checked against widget 1.
		String[][] touches = {{"com.example.uptimewidget.TOUCH_ACTION", "1"},
				{"com.example.uptimewidget.TOUCH_ACTION2", "2"},
				{"com.example.uptimewidget.TOUCH_NOTICICATION_ACTION", "1"}};
		for (String[] touch : touches) {
			int id = Integer.parseInt(touch[1]);
			boolean notification = touch[0].endsWith("NOTICICATION_ACTION");
			// Touch value "0" starts SettingsActivity as a configure screen with
			// FLAG_ACTIVITY_NEW_TASK, which the platform requires when starting an activity from a
			// receiver.
			setTouch(notification, "0");
			touch(touch[0], id);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, started.getAction());
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			// Robolectric hands an explicit broadcast to every receiver whose filter matches too.
			shadowOf(app).clearNextStartedActivities();

			// With value "20", a minute passes but the text stays the same and nothing starts;
			// with "10", the same touch redraws the widget.
			setTouch(notification, "20");
			String before = text(id, R.id.widget_uptime);
			ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
			touch(touch[0], id);
			assertEquals(before, text(id, R.id.widget_uptime));
			assertNull(shadowOf(app).getNextStartedActivity());

			setTouch(notification, "10");
			touch(touch[0], id);
			assertTrue(!before.equals(text(id, R.id.widget_uptime)));
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	/** A widget is touched on its view; the notification's touch comes as its broadcast. */
	private void touch(String action, int id) throws Exception {
		// The notification touch comes as a PendingIntent broadcast. send can throw
		// CanceledException, hence the throws clause.
		if (action.endsWith("NOTICICATION_ACTION")) {
			BroadcastUtils.createBroadcast(app, action).send();
		} else {
			// performClick fires the click intent set on the widget's root view.
			view(id).performClick();
		}
		idle();
	}

	private void setTouch(boolean notification, String value) {
		if (notification) {
			prefs.setNotificationTouch(value);
		} else {
			prefs.setWidgetTouch(value);
		}
	}

	@Test
	public void broadcastSchedulesTheTickAlarmThatRedrawsTheWidget() {
		// Alarm value 30 gives an RTC alarm 30000 ms ahead. It is checked within one second
		// because the test reads the clock separately.
		prefs.setAlarmValue("30");
		place(UptimeWidget_1x1.class, 1);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(System.currentTimeMillis() + 30000, alarm.triggerAtTime, 1000);

		// Firing the alarm after two minutes redraws the 1x1 widget to "00:02".
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		alarms.fireAlarm(alarm);
		idle();
		assertEquals("00:02", text(1, R.id.widget_uptime));
	}

	@Test
	public void jobTicksTheWidgetsAndSchedulesItselfAgain() {
		// Alarm value 300 becomes the rescheduled job's 300000 ms minimum latency. The test calls
		// onStartJob with null parameters.
		prefs.setAlarmValue("300");
		place(UptimeWidget_2x1.class, 2);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		Robolectric.buildService(UptimeJobService.class).create().get().onStartJob(null);
		idle();
		assertEquals("0 days, 00:03:00", text(2, R.id.widget_uptime));
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
		assertEquals(300000, job.getMinLatencyMillis());
		assertEquals(UptimeJobService.class.getName(), job.getService().getClassName());
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarmAndStopsTheService() {
		// A TICK makes the receivers set the alarm, one entry. The service is started so that its
		// stop can be checked.
		send(TICK);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		app.startService(new Intent(app, UptimeService.class));

		ComponentName provider = new ComponentName(app, UptimeWidget_2x1.class);
		// Deleting widget 2 and disabling its provider must cancel the alarm and stop the service.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		idle();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(UptimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// A phone hands each broadcast to a new receiver, which has set no alarm before.
		new UptimeWidget_2x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void rebootAddsTheLastBootToTheTotal() {
		// The stored current uptime of 5000 is above the 60 seconds now elapsed, so it counts as a
		// reboot. 1000 + 5000 = 6000 goes to the total and current becomes 60. The line then shows
		// 6000 + 60 = 6060 seconds, "01:41:00".
		prefs.setCurrentUptime(5000);
		prefs.setTotalUptime(1000);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		place(UptimeWidget_2x1.class, 2);
		assertEquals(6000, prefs.getTotalUptime());
		assertEquals(60, prefs.getCurrentUptime());
		assertEquals("Total: 0 days, 01:41:00", text(2, R.id.widget_total_uptime));
	}

	@Test
	public void recordBestUptimeRaisesTheBestOnlyWhenOn() {
		// With a best of 30 and 60 seconds elapsed, a TICK keeps 30 while recording is off and
		// raises it to 60 once recording is on.
		prefs.setUptime(30);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		send(TICK);
		assertEquals(30, prefs.getUptime());

		prefs.setRecordBestUptime(true);
		send(TICK);
		assertEquals(60, prefs.getUptime());
	}
}
