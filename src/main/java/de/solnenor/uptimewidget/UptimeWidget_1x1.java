/*
 * Home-screen widget provider for the single-cell size. Every broadcast it receives first updates
 * the stored best uptime and current uptime; then a TICK, or a tap set to redraw, rebuilds the
 * view. updateViews renders the boot uptime, the optional awake, best and total lines in the
 * compact mode-3 format, and picks a background. It also wires the tap broadcast and pushes the
 * views to every instance of this provider.
 */
package de.solnenor.uptimewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

public class UptimeWidget_1x1 extends BaseUptimeWidget {

	/**
	 * Builds the whole view tree from scratch on each call. textColor, fontSize and settings are
	 * fields of BaseUptimeWidget.
	 */
	private void updateViews(Context context) { //FIXME: code duplication from 2x1
		textColor = withAlpha(this.settings.getFontColor(), this.settings.getFontOpacity());
		fontSize = this.settings.getFontSize();

		int layoutId = this.settings.getLayoutId(1);

		// false selects elapsedRealtime, the time since boot including sleep.
		UptimeFormatter uptime = new UptimeFormatter(false);

		RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);

		view.setTextViewText(R.id.widget_uptime, uptime.format(context, 3));
		view.setTextColor(R.id.widget_uptime, textColor);
		view.setFloat(R.id.widget_uptime, "setTextSize", fontSize);

		// The awake line uses uptimeMillis, which leaves out deep sleep. This formatter is then
		// reused for the best and total lines through setSeconds.
		if (this.settings.isShowAwake()) {
			uptime = new UptimeFormatter(true);
			String text = uptime.format(context, 3);
			view.setTextColor(R.id.widget_uptime_awake, textColor);
			view.setFloat(R.id.widget_uptime_awake, "setTextSize", fontSize);
			view.setTextViewText(R.id.widget_uptime_awake, text);
			view.setViewVisibility(R.id.widget_uptime_awake, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.widget_uptime_awake, View.GONE);
		}

		// Case 0 leaves the resource at 0, and setBackgroundResource with 0 clears the background.
		// A stored 1, or any unlisted value, falls to background_1.
		int resource = 0;
		switch (this.settings.getListBackground()) {
			case 0:
				break;
			case 2:
				resource = R.drawable.background_2;
				break;
			case 3:
				resource = R.drawable.background_3;
				break;
			case 4:
				resource = R.drawable.background_4;
				break;
			case 5:
				resource = R.drawable.background_5;
				break;
			case 6:
				resource = R.drawable.background_6;
				break;
			default:
				resource = R.drawable.background_1;
				break;
		}
		view.setInt(R.id.widget, "setBackgroundResource", resource);

		// A tap sends TOUCH_ACTION, which onReceive below matches.
		PendingIntent widgetPendingIntent = BroadcastUtils.createBroadcast(context,
				"com.example.uptimewidget.TOUCH_ACTION");

		view.setOnClickPendingIntent(R.id.widget, widgetPendingIntent);

		if (this.settings.isShowBestUptime()) {
			uptime.setSeconds((int) this.settings.getUptime());

			String text = uptime.format(context, 3);

			view.setTextColor(R.id.widget_best_uptime, textColor);
			view.setFloat(R.id.widget_best_uptime, "setTextSize", fontSize);

			view.setTextViewText(R.id.widget_best_uptime, text);
			view.setViewVisibility(R.id.widget_best_uptime, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.widget_best_uptime, View.GONE);
		}

		if (this.settings.isShowTotal()) {
			// The total is the folded earlier uptime plus the current run. For example, 6000 + 120
			// = 6120 s, which is 1 h and 42 min, so the line shows 01:42.
			uptime.setSeconds((int) (this.settings.getTotalUptime() + this.settings.getCurrentUptime()));

			String text = uptime.format(context, 3);

			view.setTextColor(R.id.widget_total_uptime, textColor);
			view.setFloat(R.id.widget_total_uptime, "setTextSize", fontSize);

			view.setTextViewText(R.id.widget_total_uptime, text);
			view.setViewVisibility(R.id.widget_total_uptime, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.widget_total_uptime, View.GONE);
		}

		System.gc();

		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(context);

		// The ComponentName names this class, so every placed 1x1 widget receives the same views.
		ComponentName widget = new ComponentName(context, UptimeWidget_1x1.class);

		// Any failure from the widget manager is printed and that update is dropped.
		try {
			widgetManager.updateAppWidget(widget, view);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);

		// A switch on a null String throws NullPointerException, so a missing action becomes ""
		// and matches no case.
		final String action = intent.getAction() != null ? intent.getAction() : "";

		this.settings = new UptimePrefs(context);

		// When recording is on, any broadcast raises the stored best uptime, in seconds, if the
		// current boot time exceeds it.
		if (this.settings.isRecordBestUptime()) {
			if (this.settings.getUptime() < SystemClock.elapsedRealtime() / 1000) {
				this.settings.setUptime(SystemClock.elapsedRealtime() / 1000);
			}
		}

		// Written on every broadcast so that setCurrentUptime still holds the last value before
		// the counter restarts, and can fold it into the total.
		this.settings.setCurrentUptime(SystemClock.elapsedRealtime() / 1000);

		switch (action) {
			case "com.example.uptimewidget.TICK":
				updateViews(context);
				break;
			case "com.example.uptimewidget.TOUCH_ACTION":
				final int widgetTouch = this.settings.getWidgetTouch();
				Intent settingsIntent;
				// Value 0 opens the settings activity; FLAG_ACTIVITY_NEW_TASK is required when
				// starting an activity from a non-activity context. Value 10 redraws, and other
				// values do nothing.
				switch (widgetTouch) {
					case 0:
						settingsIntent = new Intent(context, SettingsActivity.class);
						settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
						settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(settingsIntent);
						break;
					case 10:
						updateViews(context);
						break;
				}
				break;
			// A notification tap is handled the same way, but uses the notification touch setting
			// instead of the widget one.
			case "com.example.uptimewidget.TOUCH_NOTICICATION_ACTION":
				final int notificationTouch = this.settings.getNotificationTouch();
				switch (notificationTouch) {
					case 0:
						settingsIntent = new Intent(context, SettingsActivity.class);
						settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
						settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(settingsIntent);
						break;
					case 10:
						updateViews(context);
						break;
				}
				break;
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		// A system update request redraws at once.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateViews(context);
	}

}
