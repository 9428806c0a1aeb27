/*
 * Runs the app once under Robolectric and prints what a user would see: the launcher activity's
 * title, each widget's visible lines, and the posted notification's title and text.
 */
package de.solnenor.uptimewidget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run command, not a test: starts the app in Robolectric the way a phone does and
 * prints what its widgets and notification show. JUnit only hosts the Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestBase {

	public static void main(String[] args) {
		// runClasses runs run() below inside the Robolectric sandbox. Each failure prints its
		// stack trace, and the exit code is 1 on failure, else 0.
		Result result = JUnitCore.runClasses(RunApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolving the launcher intent finds the activity the manifest marks as launcher instead
		// of naming a class.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Launcher opened " + launcher.activityInfo.name + ": " + activity.getTitle());

		Class<?>[] providers = {UptimeWidget_1x1.class, UptimeWidget_2x1.class};
		// Widget ids start at 1 and follow the array order, so id 1 is the 1x1 widget and id 2 the
		// 2x1.
		for (int id = 1; id <= providers.length; id++) {
			place(providers[id - 1], id);
		}
		// The boot comes after placing, so both widgets are redrawn and a notification is posted
		// if the stored settings ask for one.
		send(Intent.ACTION_BOOT_COMPLETED);

		int[] textIds = {R.id.widget_uptime, R.id.widget_uptime_awake, R.id.widget_best_uptime, R.id.widget_total_uptime};
		for (int id = 1; id <= providers.length; id++) {
			StringBuilder shown = new StringBuilder();
			for (int textId : textIds) {
				// text() returns null for a hidden view, so only the lines the settings show get
				// printed.
				String text = text(id, textId);
				if (text != null) {
					shown.append(" [").append(text).append(']');
				}
			}
			System.out.println(providers[id - 1].getSimpleName() + " shows" + shown);
		}

		StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
		// With nothing posted, the message names the setting to turn on.
		if (posted.length == 0) {
			System.out.println("Notification: none (turn it on in the settings)");
		}
		for (StatusBarNotification notification : posted) {
			Bundle extras = notification.getNotification().extras;
			System.out.println("Notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
