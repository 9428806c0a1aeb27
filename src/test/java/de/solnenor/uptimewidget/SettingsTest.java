/*
 * Drives SettingsActivity through its preferences and dialogs, then checks what reaches the stored
 * settings and the rest of the app. open builds and resumes the screen for an intent, and find,
 * click and press act on its preferences and on the latest alert dialog. Each click is followed by
 * idling the main looper, so dialogs, broadcasts and toasts are done before an assert. Stored
 * values are read back through prefs. The refresh of widgets, TICK, service and job is checked
 * after the screen is paused or saved.
 */
package de.solnenor.uptimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	/**
	 * Kept so a test can pause, stop or destroy the screen it opened, or reopen another.
	 */
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		settings = controller.get();
	}

	private Preference find(String key) {
		return settings.findPreference(key);
	}

	/**
	 * performClick takes the preference screen as its parent. The returned dialog is whichever
	 * alert was shown last, so it means something only for entries that open one.
	 */
	private AlertDialog click(String key) {
		find(key).performClick(settings.getPreferenceScreen());
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void configureScreenReturnsTheWidgetIdAndShowsTheVersion() {
		// Opened as the configure screen for widget 7, the activity must set RESULT_OK together
		// with that same id, as the platform requires for the widget to be kept.
		open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Version: 1.0 (1)", find("version").getSummary());
	}

	@Test
	public void uptimeEntryShowsBestAndTotalAndIsRefreshedWhileOpen() throws Exception {
		// The best of 7200 seconds shows as "02:00:00" and the stored total of 86400 as "1 day,
		// 00:00:00". The clock at 3600 seconds gives the title.
		prefs.setShowBestUptime(true);
		prefs.setUptime(7200);
		prefs.setTotalUptime(86400);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3600));
		open(new Intent());
		assertEquals("Uptime: 0 days, 01:00:00", find("uptimeText").getTitle());
		assertEquals("Best: 0 days, 02:00:00\nTotal: 1 day, 00:00:00", find("uptimeText").getSummary());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		// The screen's timer first refreshes after three seconds of real time.
		for (int wait = 0; wait < 100 && find("uptimeText").getTitle().toString().endsWith("01:00:00"); wait++) {
			// Each round sleeps 100 ms and idles the looper so the timer's posted refresh can run.
			// The loop allows up to 100 rounds, 10 seconds, before the asserts fail.
			Thread.sleep(100);
			idle();
		}
		// After the refresh, the title reads 3660 seconds and the total reads 86400 + 3660 =
		// 90060, "1 day, 01:01:00"; the best stays at 7200.
		assertEquals("Uptime: 0 days, 01:01:00", find("uptimeText").getTitle());
		assertEquals("Best: 0 days, 02:00:00\nTotal: 1 day, 01:01:00", find("uptimeText").getSummary());

		// Once the screen is gone, its timer refreshes nothing more.
		controller.pause().stop().destroy();
		Thread.sleep(100);
		idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		Thread.sleep(1500);
		idle();
		// The stored current uptime is still 3660 although 60 more seconds passed after destroy,
		// which shows the timer stopped with the screen.
		assertEquals(3660, prefs.getCurrentUptime());
	}

	@Test
	public void fontColourByWheelAndByHex() {
		open(new Intent());
		// Each pick holds the button pressed and the colour stored afterwards: cancelling keeps
		// white, and confirming stores 0xFFFF0000.
		int[][] picks = {{DialogInterface.BUTTON_NEGATIVE, 0xFFFFFFFF}, {DialogInterface.BUTTON_POSITIVE, 0xFFFF0000}};
		for (int[] pick : picks) {
			AlertDialog wheel = click("fontColor");
			View decor = wheel.getWindow().getDecorView();
			// The dialog is measured and laid out at 1000 by 1000 so the colour square has a real
			// width; an unlaid view is zero wide.
			int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
			decor.measure(spec, spec);
			decor.layout(0, 0, 1000, 1000);
			View square = decor.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
			// A press at the square's right edge on the top row is the pick that the confirm
			// stores as 0xFFFF0000.
			square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
			press(wheel, pick[0]);
			assertEquals(pick[1], prefs.getFontColor());
		}

		AlertDialog hex = click("fontColorHex");
		// The hex dialog opens with the stored colour as six digits without alpha, here "FF0000"
		// after the red pick.
		assertEquals("FF0000", ((EditText) shadowOf(hex).getView()).getText().toString());
		((EditText) shadowOf(hex).getView()).setText("FF8000");
		// Confirming "FF8000" stores it with full alpha, 0xFFFF8000.
		press(hex, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0xFFFF8000, prefs.getFontColor());
		// An empty entry and the non-hex "XYZ" only show the toast and leave 0xFFFF8000 stored.
		// The toast is reset so each round reads its own.
		for (String invalid : new String[] {"", "XYZ"}) {
			hex = click("fontColorHex");
			((EditText) shadowOf(hex).getView()).setText(invalid);
			press(hex, DialogInterface.BUTTON_POSITIVE);
			assertEquals("Invalid colour", ShadowToast.getTextOfLatestToast());
			assertEquals(0xFFFF8000, prefs.getFontColor());
			ShadowToast.reset();
		}
	}

	@Test
	public void seekBarsUpdateSummaryAndStoredValue() {
		open(new Intent());
		String[][] cases = {{"fontOpacity", "40", "Font opacity: 40%"}, {"fontSize", "25", "Font size: 25"}};
		for (String[] c : cases) {
			Preference preference = find(c[0]);
			// getView builds the preference's row; child 1 is the SeekBar that SeekBarPreference
			// adds under the title.
			SeekBar bar = (SeekBar) ((ViewGroup) preference.getView(null, settings.getListView())).getChildAt(1);
			// Calling the listener with fromUser true stands for a drag; SeekBarPreference ignores
			// progress changes where fromUser is false.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(c[1]), true);
			assertEquals(c[2], preference.getSummary());
		}
		assertEquals(40, prefs.getFontOpacity());
		assertEquals(25, prefs.getFontSize());
	}

	@Test
	public void leavingTheScreenStoresEverySettingAndRefreshesWidgetsServiceAndTicks() {
		open(new Intent());
		// Each row holds the key, the list index to click and the expected summary. The stored
		// value behind each pick is checked after pause; for example, index 1 of widget touch
		// stores 10 and index 2 of notification touch stores 20.
		String[][] lists = {{"alarmValue", "0", "1 second"}, {"listBackground", "3", "Blue"},
				{"listTextAlign", "2", "Right"}, {"listSettingsWidgetTouch", "1", "Redraw widget"},
				{"listSettingsNotificationTouch", "2", "Do nothing"}};
		for (String[] list : lists) {
			shadowOf(click(list[0])).clickOnItem(Integer.parseInt(list[1]));
			idle();
			assertEquals(list[2], find(list[0]).getSummary());
		}
		for (String key : new String[] {"checkBoxSettingsShowNotification", "checkBoxSettingsShowNotificationAlways",
				"checkBoxSettingsRecordBestUptime", "checkBoxSettingsShowBestUptime", "checkBoxSettingsShowAwake",
				"checkBoxSettingsShowTotal", "checkBoxSettingsHideAllLabel", "checkBoxSettingsNotificationNoIcon"}) {
			// Each click toggles its checkbox. The asserts below expect notification, always,
			// record-best, best and no-icon to end on, and awake, total and labels to end off.
			click(key);
		}
		// Earlier service starts are cleared so that the start checked below comes from leaving
		// the screen.
		shadowOf(app).clearStartedServices();
		controller.pause();

		assertEquals(1, prefs.getAlarmValue());
		assertEquals(3, prefs.getListBackground());
		assertEquals(2, prefs.getTextAlign());
		assertEquals(10, prefs.getWidgetTouch());
		assertEquals(20, prefs.getNotificationTouch());
		assertTrue(prefs.isShowNotification() && prefs.isShowNotificationAlways() && prefs.isRecordBestUptime()
				&& prefs.isShowBestUptime() && !prefs.isShowAwake() && !prefs.isShowTotal() && !prefs.isShowLabel()
				&& prefs.isShowNoIcon());
		// After pause there must be an APPWIDGET_UPDATE for the 1x1 provider, a TICK broadcast, a
		// started service and pending job 1.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
				&& UptimeWidget_1x1.class.getName().equals(i.getComponent().getClassName())));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> TICK.equals(i.getAction())));
		assertEquals(UptimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
	}

	@Test
	public void saveStoresStopsTheServiceWhenOffAndFinishes() {
		// The notification setting is stored as on before opening. After save the screen finishes,
		// the service is stopped rather than started, and the stored setting reads off.
		prefs.setShowNotification(true);
		open(new Intent());
		shadowOf(app).clearStartedServices();
		shadowOf(settings).clickMenuItem(R.id.menuSave);
		assertTrue(settings.isFinishing());
		assertEquals(UptimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(!prefs.isShowNotification());
	}

	@Test
	public void choosingALanguageAppliesItAndRestartsTheScreen() {
		open(new Intent());
		// Item 2 of the language list applies "de" at once and finishes the screen, leaving a
		// restart intent.
		shadowOf(click("listLanguage")).clickOnItem(2);
		idle();
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		// The old screen is paused before the restart intent opens a new one, which then shows the
		// choice as its summary.
		controller.pause();
		open(restart);
		assertEquals("German", find("listLanguage").getSummary());
	}

	@Test
	public void resetAsksAndOnlyYesClears() {
		prefs.setUptime(500);
		prefs.setTotalUptime(900);
		open(new Intent());
		// The negative button of each confirmation must leave both counters as they are; only the
		// positive button sets them to 0.
		press(click("reset"), DialogInterface.BUTTON_NEGATIVE);
		press(click("resetTotal"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(500, prefs.getUptime());
		assertEquals(900, prefs.getTotalUptime());
		press(click("reset"), DialogInterface.BUTTON_POSITIVE);
		press(click("resetTotal"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, prefs.getUptime());
		assertEquals(0, prefs.getTotalUptime());
	}

	/**
	 * Builds just enough of a ResolveInfo for the package manager to report an app that handles an
	 * intent.
	 */
	private static ResolveInfo app(String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = name;
		info.activityInfo.name = name + ".Main";
		return info;
	}

	@Test
	public void linksStartTheirIntentsWhereThePhoneHandlesThem() {
		// The store and mail intents are made resolvable, and pin requests supported, before the
		// screen opens. The next test shows that the screen drops entries without a handler.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.solnenor.uptimewidget")), app("store"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null)), app("mail"));
		shadowOf(widgets).setRequestPinAppWidgetSupported(true);
		open(new Intent());
		// Each row holds the key, the expected action and the expected data. The contact entry
		// starts a chooser, which carries no data string of its own.
		String[][] links = {{"rate", Intent.ACTION_VIEW, "market://details?id=de.solnenor.uptimewidget"},
				{"contact", Intent.ACTION_CHOOSER, null},
				{"donate", Intent.ACTION_VIEW, "market://details?id=com.example.donate"},
				{"disableBatteryOptimation", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:de.solnenor.uptimewidget"}};
		for (String[] link : links) {
			click(link[0]);
			Intent started = shadowOf(settings).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], link[2], started.getDataString());
		}
		// With pin requests supported, this entry leaves exactly one 2x1 widget bound.
		click("addWidgetToHomescreen");
		assertEquals(1, widgets.getAppWidgetIds(new ComponentName(app, UptimeWidget_2x1.class)).length);
	}

	@Test
	public void linksWithoutHandlersAreRemovedOrToast() {
		open(new Intent());
		// With nothing resolvable, these three entries are missing from the screen.
		assertNull(find("rate"));
		assertNull(find("contact"));
		assertNull(find("addWidgetToHomescreen"));
		// checkActivities(true) makes starting an unresolvable activity throw, so the donate entry
		// shows its toast instead.
		shadowOf(app).checkActivities(true);
		click("donate");
		assertEquals("Google Play not installed", ShadowToast.getTextOfLatestToast());
	}
}
