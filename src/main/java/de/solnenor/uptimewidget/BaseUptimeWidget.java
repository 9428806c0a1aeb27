/*
 * Shared base for the app's widget providers. Each broadcast or update first makes sure the
 * preferences object exists, then applies the stored language to the context's resources and arms
 * a tick alarm whose delay is the stored alarm value in seconds. The alarm fields stay null until
 * the first onReceive or onUpdate on an instance, and only that first call schedules; later calls
 * see a non-null manager and skip it. Deleting the last widget of either provider class stops
 * UptimeService, and disabling cancels the pending tick by rebuilding an equal PendingIntent.
 */
package de.solnenor.uptimewidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseUptimeWidget extends AppWidgetProvider {

    /**
     * Created lazily in onEnabled, onReceive or onUpdate; each of them creates it first if it is
     * still null.
     */
    protected UptimePrefs settings = null;
    
    /**
     * Doubles as a "tick already scheduled" flag: while it is non-null, onReceive and onUpdate set
     * no further alarm.
     */
    protected AlarmManager alarmManager;
    protected PendingIntent tickPendingIntent;
    protected Intent tickIntent;
    
    protected int textColor = -1;
    
    protected float fontSize = 11f;
    
    public static final String channelId = "channel_" + BaseUptimeWidget.class.getSimpleName();
    
    /**
     * Returns only the language part of a locale, for example "en", with no country. On O and
     * later it comes from the system resources, from N_MR1 up to O from the process default, and
     * before N_MR1 through reflection.
     */
    public static String getSystemLanguage() {
        Locale l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            l = Resources.getSystem().getConfiguration().locale;
        } else {
            // Result of the reflective path if any reflective step throws.
            String lang = Locale.ENGLISH.getLanguage();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                // Older releases: read the system configuration via ActivityManagerNative
                try {
                    Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                    Method getDefault = activityManagerNative.getMethod("getDefault");
                    getDefault.setAccessible(true);
                    // getDefault is static, so the class object passed as the receiver is ignored.
                    Object amn = getDefault.invoke(activityManagerNative);
                    Method getConfiguration = activityManagerNative.getMethod("getConfiguration");
                    getConfiguration.setAccessible(true);
                    Configuration config = (Configuration) getConfiguration.invoke(amn);
                    lang = config != null ? config.locale.getLanguage() : null;
                } catch (Exception e) {
                }
                // Returning here keeps the pre-N_MR1 path away from the Locale.getDefault()
                // fallback below.
                return lang;
            }
            l = Locale.getDefault();
        }
        return l.getLanguage();
    }
    
    /**
     * Sums both provider classes, so the result is zero only when no widget of either size is
     * placed.
     */
    static int countWidgets( final Context appContext ) {
        AppWidgetManager mgr = AppWidgetManager.getInstance( appContext );
        return mgr.getAppWidgetIds( new ComponentName( appContext, UptimeWidget_2x1.class ) ).length +
               mgr.getAppWidgetIds( new ComponentName( appContext, UptimeWidget_1x1.class ) ).length;
    }
    
    /**
     * Applies the given language code to the context's resources,
     * falling back to the system language if the code has an unexpected length.
     */
    public static void setLocale( final Context context, String language ) {
        Locale locale = null;
        
        // check length of language query
        if ( language.length() != 2 && language.length() != 5 ) {
            language = getSystemLanguage();
        }
        
        // Only a bare language also becomes the JVM default locale; the culture codes below change
        // only the resources' configuration.
        if ( language.length() == 2 ) {
            // change the language for the app
            locale = new Locale( language );
            Locale.setDefault( locale );
            
        // must be dealing with a culture code
        } else if ( language.equalsIgnoreCase( Locale.TRADITIONAL_CHINESE.toString() ) ) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if ( language.equalsIgnoreCase( Locale.SIMPLIFIED_CHINESE.toString() ) ) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ( language.equalsIgnoreCase( "pt_BR" ) ) {
            locale = new Locale( "pt", "BR" );
        }
        
        // A fresh Configuration carries only the chosen locale; passing null display metrics keeps
        // the current ones.
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration( config, null );
    }
    
    /**
     * Replaces the color's alpha byte. Each percent removes 2 from 255: 0 gives 0xff and 50 gives
     * 155 (0x9b). Values up to 127 keep the alpha non-negative.
     */
    protected int withAlpha( final int color, int transparencyPercent ) {
        int newAlpha = 0xff - (transparencyPercent * 2);
        // The mask keeps the RGB bytes and the shift puts the new alpha in the top byte.
        return (color & 0xffffff) + (newAlpha << 24);
    }
    
    @Override
    public void onDisabled( final Context context ) {
        super.onDisabled( context );
        
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        // Kept in the field too, so that onReceive, which runs on after this, schedules no new tick.
        this.alarmManager = alarmMgr;
        this.tickIntent = new Intent();
        this.tickIntent.setAction( "com.example.uptimewidget.TICK" );
        // Same action, request code 0 and flags as the scheduling code, so this PendingIntent
        // matches the scheduled one and cancel removes it.
        this.tickPendingIntent = PendingIntent.getBroadcast( context, 0, this.tickIntent, 0 );
        if ( alarmMgr != null ) {
            alarmMgr.cancel( this.tickPendingIntent );
        }
    }
    
    @Override
    public void onEnabled( final Context context ) {
        // Creates the preferences before the superclass hook runs.
        if ( this.settings == null ) {
            this.settings = new UptimePrefs( context );
        }
        super.onEnabled( context );
    }
    
    @Override
    public void onReceive( final Context context, final Intent intent ) {
        super.onReceive( context, intent );
        
        // Frühzeitig abfragen, ob es das letzte Widget ist.
        if ( intent != null && intent.getAction() != null && intent.getAction().equals( AppWidgetManager.ACTION_APPWIDGET_DELETED ) ) {
            if ( countWidgets( context ) == 0 ) {
                context.stopService( new Intent( context, UptimeService.class ) ); 
            }
        }
        
        // Auf keinen Fall darf das hier null sein!
        if ( this.settings == null ) {
            this.settings = new UptimePrefs( context );
        }
        
        // Aktueller Locale
        setLocale( context, this.settings.getLanguage() );
        // Seconds to milliseconds: a stored 30 gives 30000.
        long tickTime = this.settings.getAlarmValue() * 1000;
        
        if ( this.alarmManager == null ) {
            this.alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
            this.tickIntent = new Intent();
            this.tickIntent.setAction( "com.example.uptimewidget.TICK" );
            this.tickPendingIntent = PendingIntent.getBroadcast( context, 0, this.tickIntent, 0 );
            
            // Before KitKat this path schedules nothing and leaves ticking to the repeating alarm
            // set in onUpdate.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( System.currentTimeMillis() );
                // Example: at 12:00:00.000 with a stored 30, the alarm is due at 12:00:30.000
                // wall-clock time; an RTC alarm does not wake a sleeping device.
                calendar.add( Calendar.MILLISECOND, (int) tickTime );
                this.alarmManager.setExact( AlarmManager.RTC, calendar.getTimeInMillis(), this.tickPendingIntent );
            }
        }
    }
    
    /**
     * The repeat interval comes from the preferences and may be shorter than the minimum the
     * ShortAlarm lint check expects.
     */
    @SuppressLint("ShortAlarm")
    @Override
    public void onUpdate( final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds ) {
        // Auf keinen Fall darf das hier null sein!
        if ( this.settings == null ) {
            this.settings = new UptimePrefs( context );
        }
        
        // Aktueller Locale
        setLocale( context, this.settings.getLanguage() );
        long tickTime = this.settings.getAlarmValue() * 1000;
        
        if ( this.alarmManager == null ) {
             this.alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
             this.tickIntent = new Intent();
             this.tickIntent.setAction( "com.example.uptimewidget.TICK" );
             this.tickPendingIntent = PendingIntent.getBroadcast( context, 0, this.tickIntent, 0 );
             
             if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
                  // A trigger time of 0 lies in the past, so the first tick fires at once and then
                  // repeats every tickTime milliseconds.
                  this.alarmManager.setRepeating( AlarmManager.RTC, 0, tickTime, this.tickPendingIntent );
             } else {
                  Calendar calendar = Calendar.getInstance();
                  calendar.setTimeInMillis( System.currentTimeMillis() );
                  calendar.add( Calendar.MILLISECOND, (int) tickTime );
                  // Only one exact alarm is set here, and it does not repeat.
                  this.alarmManager.setExact( AlarmManager.RTC, calendar.getTimeInMillis(), this.tickPendingIntent );
             }
        }
    }
}
