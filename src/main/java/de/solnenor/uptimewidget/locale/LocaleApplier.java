package de.solnenor.uptimewidget.locale;

import android.content.Context;

import de.solnenor.uptimewidget.BaseUptimeWidget;

/**
 * Applies a language code ("de", or a culture code such as "zh_TW") as the locale of the given
 * context's resources. The work is BaseUptimeWidget.setLocale's, which also falls back to the
 * system language for a code of the wrong length.
 */
public final class LocaleApplier {

	private LocaleApplier() {
	}

	public static void apply(Context context, String language) {
		BaseUptimeWidget.setLocale(context, language);
	}
}
