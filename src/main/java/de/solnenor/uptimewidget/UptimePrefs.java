/*
 * Wraps the private "ipwidget" SharedPreferences file with typed getters and setters for widget
 * and notification settings and for uptime records. Every write commits before returning. List
 * settings are stored as strings and parsed back to int, with a fixed default on any failure.
 * setCurrentUptime folds the stored value into the total when a lower value arrives. getLayoutId
 * turns the alignment setting and a widget width into a layout resource.
 */
package de.solnenor.uptimewidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
public class UptimePrefs {

	private final SharedPreferences prefs;

	UptimePrefs(Context context) {
		prefs = context.getSharedPreferences("ipwidget", Context.MODE_PRIVATE);
	}

	@SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
	private void putIntPref(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	@SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
	private void putLongPref(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	@SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
	private void putStringPref(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	@SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
	private void putBooleanPref(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	void setListBackground(String value) {
		putStringPref("listBackground", value);
	}

	void setUptime(long value) {
		putLongPref("uptime", value);
	}

	/**
	 * A lower new value means the uptime counter started over. In that case the stored value is
	 * added to the total before it is replaced. For example, stored 5000, total 1000 and new 120
	 * give a total of 6000 and a current value of 120. The total has to be written before the put,
	 * because getCurrentUptime still returns the old value at that point. An equal or higher value
	 * only overwrites.
	 */
	void setCurrentUptime(long value) {
		if (this.getCurrentUptime() > value) {
			setTotalUptime(this.getTotalUptime() + this.getCurrentUptime());
		}
		putLongPref("currentUptime", value);
	}

	void setHideAllLabel(boolean value) {
		putBooleanPref("checkBoxSettingsHideAllLabel", value);
	}

	void setLanguage(String value) {
		putStringPref("listLanguage", value);

	}

	void setShowNoIcon(boolean value) {
		putBooleanPref("checkBoxSettingsNotificationNoIcon", value);
	}

	void setFontColor(int value) {
		putIntPref("fontColor", value);
	}

	void setFontOpacity(int value) {
		putIntPref("fontOpacity", value);
	}

	void setFontSize(int value) {
		putIntPref("fontSize", value);
	}

	void setNotificationTouch(String value) {
		putStringPref("listSettingsNotificationTouch", value);
	}

	void setRecordBestUptime(boolean value) {
		putBooleanPref("checkBoxSettingsRecordBestUptime", value);
	}

	void setShowAwake(boolean value) {
		putBooleanPref("checkBoxSettingsShowAwake", value);
	}

	void setShowBestUptime(boolean value) {
		putBooleanPref("checkBoxSettingsShowBestUptime", value);
	}

	void setShowNotification(boolean value) {
		putBooleanPref("checkBoxSettingsShowNotification", value);
	}

	void setShowNotificationAlways(boolean value) {
		putBooleanPref("checkBoxSettingsShowNotificationAlways", value);
	}

	void setShowTotal(boolean value) {
		putBooleanPref("checkBoxSettingsShowTotal", value);
	}

	void setWidgetTouch(String value) {
		putStringPref("listSettingsWidgetTouch", value);
	}

	void setTextAlign(String value) {
		putStringPref("listTextAlign", value);
	}

	void setTotalUptime(long value) {
		putLongPref("totalUptime", value);
	}

	/**
	 * Tick interval in seconds, kept as a string. A missing key gives "60". A non-numeric string
	 * throws NumberFormatException, and a value stored under another type throws
	 * ClassCastException; both are caught and give 60.
	 */
	int getAlarmValue() {
		try {
			String temp = prefs.getString("alarmValue", String.valueOf(60));
			if (temp != null) {
				return Integer.parseInt(temp);
			} else {
				return 60;
			}
		} catch (Exception ex) {
			return 60;
		}
	}

	/**
	 * Same parsing, with a default of 2. The widgets map 0 to no background, 2 to 6 to their own
	 * drawables, and anything else to background_1.
	 */
	int getListBackground() {
		try {
			String temp = prefs.getString("listBackground", String.valueOf(2));
			if (temp != null) {
				return Integer.parseInt(temp);
			} else {
				return 2;
			}
		} catch (Exception ex) {
			return 2;
		}
	}

	long getUptime() {
		return prefs.getLong("uptime", 0);
	}

	long getCurrentUptime() {
		return prefs.getLong("currentUptime", 0);
	}

	String getLanguage() {
		return prefs.getString("listLanguage", "");
	}

	/**
	 * Alignment 0, 1 or 2 together with colSpan 1 or 2 selects one of six layouts; for example,
	 * alignment 2 with colSpan 1 gives main_1_1_r. Any other alignment or span, such as colSpan 3,
	 * leaves the switch and returns main_2_1_c.
	 */
	int getLayoutId(int colSpan) {
		switch (this.getTextAlign()) {
			case 0:
				if (colSpan == 1) return R.layout.main_1_1_l;
				if (colSpan == 2) return R.layout.main_2_1_l;
				break;
			case 1:
				if (colSpan == 1) return R.layout.main_1_1_c;
				if (colSpan == 2) return R.layout.main_2_1_c;
				break;
			case 2:
				if (colSpan == 1) return R.layout.main_1_1_r;
				if (colSpan == 2) return R.layout.main_2_1_r;
				break;
		}
		return R.layout.main_2_1_c;
	}

	boolean isShowNoIcon() {
		return prefs.getBoolean("checkBoxSettingsNotificationNoIcon", false);
	}

	int getFontColor() {
		// 0xFFFFFFFF is opaque white as an ARGB int.
		return prefs.getInt("fontColor", 0xFFFFFFFF);
	}

	int getFontOpacity() {
		return prefs.getInt("fontOpacity", 0);
	}

	int getFontSize() {
		return prefs.getInt("fontSize", 11);
	}

	/**
	 * Same parsing, with a default of 0. The widgets open the settings screen for 0, redraw for
	 * 10, and ignore other values.
	 */
	int getNotificationTouch() {
		try {
			String temp = prefs.getString("listSettingsNotificationTouch", String.valueOf(0));
			if (temp != null) {
				return Integer.parseInt(temp);
			} else {
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	boolean isRecordBestUptime() {
		return prefs.getBoolean("checkBoxSettingsRecordBestUptime", false);
	}

	boolean isShowAwake() {
		// The default is true, so the awake uptime is shown until the option is turned off.
		return prefs.getBoolean("checkBoxSettingsShowAwake", true);
	}

	boolean isShowBestUptime() {
		return prefs.getBoolean("checkBoxSettingsShowBestUptime", false);
	}

	boolean isShowNotification() {
		return prefs.getBoolean("checkBoxSettingsShowNotification", false);
	}

	boolean isShowNotificationAlways() {
		return prefs.getBoolean("checkBoxSettingsShowNotificationAlways", false);
	}

	boolean isShowTotal() {
		return prefs.getBoolean("checkBoxSettingsShowTotal", true);
	}

	int getWidgetTouch() {
		try {
			String temp = prefs.getString("listSettingsWidgetTouch", String.valueOf(0));
			if (temp != null) {
				return Integer.parseInt(temp);
			} else {
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	boolean isShowLabel() {
		// Inverts the stored hide flag, so labels show by default.
		return !prefs.getBoolean("checkBoxSettingsHideAllLabel", false);
	}

	/**
	 * Default 1. getLayoutId accepts 0, 1 or 2, and any other value falls to its fallback layout.
	 */
	int getTextAlign() {
		try {
			String temp = prefs.getString("listTextAlign", String.valueOf(1));
			if (temp != null) {
				return Integer.parseInt(temp);
			} else {
				return 1;
			}
		} catch (Exception ex) {
			return 1;
		}
	}

	long getTotalUptime() {
		return prefs.getLong("totalUptime", 0);
	}

	/**
	 * Stored as a string to match getAlarmValue's parsing; a non-numeric value reads back as 60.
	 */
	void setAlarmValue(String value) {
		putStringPref("alarmValue", value);
	}

}
