package de.solnenor.uptimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;

/** Places widgets the way a phone does and reads back what they show. */
abstract class AppTestBase {

	static final String TICK = "com.example.uptimewidget.TICK";

	Application app;
	AppWidgetManager widgets;
	UptimePrefs prefs;

	@Before
	public void setUpPhone() {
		app = org.robolectric.RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		shadowOf(widgets).setAllowedToBindAppWidgets(true);
		prefs = new UptimePrefs(app);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds the widget id to the provider, then sends it APPWIDGET_UPDATE. */
	void place(Class<?> provider, int id) {
		widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider));
		update(provider, id);
	}

	void update(Class<?> provider, int id) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	View view(int id) {
		return shadowOf(widgets).getViewFor(id);
	}

	/** The text the widget's text view shows, or null while it is hidden. */
	String text(int id, int textId) {
		TextView text = view(id).findViewById(textId);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
