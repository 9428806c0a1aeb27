/*
 * Checks that the package's launch intent opens SettingsActivity and that its preference screen
 * holds each expected key.
 */
package de.solnenor.uptimewidget;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@SuppressWarnings("deprecation")
	@Test
	public void launcherIntentOpensTheSettingsWithEveryEntry() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.solnenor.uptimewidget");
		// The activity is built from the launch intent's class name rather than from
		// SettingsActivity directly. That proves the launcher entry points to it; otherwise the
		// cast below throws ClassCastException.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		SettingsActivity settings = (SettingsActivity) activity;
		for (String key : new String[] {"uptimewidgetSettings", "fontColorScreen", "reset", "resetTotal",
				"version", "donate", "uptimeText", "fontColor", "fontColorHex", "fontOpacity", "fontSize",
				"listSettingsWidgetTouch", "listSettingsNotificationTouch", "listBackground", "listTextAlign",
				"alarmValue", "listLanguage", "disableBatteryOptimation", "checkBoxSettingsShowNotification",
				"checkBoxSettingsShowNotificationAlways", "checkBoxSettingsRecordBestUptime",
				"checkBoxSettingsShowBestUptime", "checkBoxSettingsShowAwake", "checkBoxSettingsShowTotal",
				"checkBoxSettingsHideAllLabel", "checkBoxSettingsNotificationNoIcon"}) {
			// The key is passed as the assert message, so a failure names the missing entry.
			assertNotNull(key, settings.findPreference(key));
		}
	}
}
