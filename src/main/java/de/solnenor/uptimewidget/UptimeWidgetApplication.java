/*
 * An Application subclass that stores itself in a static field in onCreate, reachable through
 * getInstance. It applies the user's chosen language to a given context, or the system language
 * when none is stored.
 */
package de.solnenor.uptimewidget;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import de.solnenor.uptimewidget.locale.LocaleApplier;

public class UptimeWidgetApplication extends Application {

    private static UptimeWidgetApplication instance;

    public static boolean ready = false;
    public static synchronized UptimeWidgetApplication getInstance() {
        return instance;
    }

    public void applyLanguage(Context context) {
        // Below API 17 the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UptimePrefs prefs = new UptimePrefs(context);
            String lang = prefs.getLanguage();

            if (lang == null || lang.length() == 0) {
                lang = BaseUptimeWidget.getSystemLanguage();
            }

            LocaleApplier.apply(context, lang);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
