/*
 * Checks that a stored language code becomes the resources' locale, both through the application's
 * applyLanguage and through BaseUptimeWidget.setLocale.
 */
package de.solnenor.uptimewidget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppTestBase {

	private Locale locale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	@Test
	public void storedLanguageIsAppliedByTheApplicationAndTheWidgets() {
		String system = Resources.getSystem().getConfiguration().locale.getLanguage();
		// An empty code and the three-letter "deu" both fall back to the system language.
		String[][] cases = {{"de", "de"}, {"zh_TW", "zh_TW"}, {"pt_BR", "pt_BR"}, {"", system}, {"deu", system}};
		for (String[] c : cases) {
			prefs.setLanguage(c[0]);
			UptimeWidgetApplication.getInstance().applyLanguage(app);
			assertEquals(c[0], c[1], locale(app).toString());

			// Switching to "fr" first makes the second assert show setLocale's own result, not the
			// locale that applyLanguage left behind.
			BaseUptimeWidget.setLocale(app, "fr");
			BaseUptimeWidget.setLocale(app, c[0]);
			assertEquals(c[0], c[1], locale(app).toString());
		}
	}
}
