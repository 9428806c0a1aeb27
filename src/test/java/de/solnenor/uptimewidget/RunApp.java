package de.solnenor.uptimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run command, not a test: starts the app in Robolectric the way a phone does and
 * prints what its widgets and notification show. JUnit only hosts the Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(RunApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Launcher opened " + launcher.activityInfo.name + ": " + activity.getTitle());

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		shadowOf(manager).setAllowedToBindAppWidgets(true);
		Class<?>[] widgets = {UptimeWidget_1x1.class, UptimeWidget_2x1.class};
		for (int id = 1; id <= widgets.length; id++) {
			ComponentName provider = new ComponentName(app, widgets[id - 1]);
			manager.bindAppWidgetIdIfAllowed(id, provider);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		int[] textIds = {R.id.widget_uptime, R.id.widget_uptime_awake, R.id.widget_best_uptime, R.id.widget_total_uptime};
		for (int id = 1; id <= widgets.length; id++) {
			View view = shadowOf(manager).getViewFor(id);
			StringBuilder shown = new StringBuilder();
			for (int textId : textIds) {
				TextView text = view.findViewById(textId);
				if (text.getVisibility() == View.VISIBLE) {
					shown.append(" [").append(text.getText()).append(']');
				}
			}
			System.out.println(widgets[id - 1].getSimpleName() + " shows" + shown);
		}

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		if (notifications.getActiveNotifications().length == 0) {
			System.out.println("Notification: none (turn it on in the settings)");
		}
		for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
