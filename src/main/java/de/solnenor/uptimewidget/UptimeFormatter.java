/*
 * Breaks a count of seconds into days, hours, minutes and seconds and renders it in one of four
 * text layouts. The count is read at construction from either the awake clock or the boot clock.
 * The take methods subtract what they return from the shared seconds field, so they must run
 * largest unit first, and a format call uses up that state. setSeconds reloads the field so the
 * same object can format another value.
 */
package de.solnenor.uptimewidget;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

class UptimeFormatter {

	private int seconds;

	UptimeFormatter(boolean isShowAwake) {
		// uptimeMillis leaves out deep sleep and elapsedRealtime includes it; both are in
		// milliseconds, so the result is whole seconds.
		seconds = (int) ((isShowAwake ? SystemClock.uptimeMillis() : SystemClock.elapsedRealtime()) / 1000);
	}

	private long takeDays() {
		int days = seconds / 60 / 60 / 24;
		seconds -= days * 24 * 60 * 60;
		return days;
	}

	private long takeHours() {
		int hours = seconds / 60 / 60;
		seconds -= hours * 60 * 60;
		return hours;
	}

	private long takeMinutes() {
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		return minutes;
	}

	private long getSeconds() {
		return seconds;
	}

	/**
	 * Java evaluates the arguments left to right, so 93784 s becomes 1 day, then 2 h, 3 min and 4
	 * s: mode 0 gives "1 <day word>, 02:03:04". Mode 2 takes no days, so hours exceed 24 and show
	 * 26:03:04. An unknown mode returns null.
	 */
	String format(Context context, int mode) {
		String result = null;
		long days;
		int savedSeconds;
		switch (mode) {
			case 0:
				days = takeDays();
				result = String.format(Locale.getDefault(), "%d %s, %02d:%02d:%02d", days, context.getResources().getQuantityString(R.plurals.days, (int) days), takeHours(), takeMinutes(), getSeconds());
				break;
			case 1:
				days = takeDays();
				result = String.format(Locale.getDefault(), "%d %s", days, context.getResources().getQuantityString(R.plurals.days, (int) days));
				break;
			case 2:
				result = String.format(Locale.getDefault(), "%02d:%02d:%02d", takeHours(), takeMinutes(), getSeconds());
				break;
			case 3:
				// peek at the day count without consuming it
				savedSeconds = seconds;
				days = takeDays();
				seconds = savedSeconds;
				// At a day or more, mode 3 shows days, hours and minutes, such as 01d:02:03. Below
				// a day it shows only hours and minutes, such as 02:03.
				if (days >= 1L) {
					result = String.format(Locale.getDefault(), "%02dd:%02d:%02d", takeDays(), takeHours(), takeMinutes());
				} else {
					result = String.format(Locale.getDefault(), "%02d:%02d", takeHours(), takeMinutes());
				}
				break;
		}
		return result;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

}
