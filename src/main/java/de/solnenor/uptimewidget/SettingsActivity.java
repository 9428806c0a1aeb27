/*
 * Hosts the preference screen that configures the uptime widgets and the uptime notification.
 * onCreate loads stored values through UptimePrefs, wires a click or change listener to each
 * preference, and hides entries this device cannot serve. It also starts a Timer whose task posts
 * to a main-looper Handler every second, so the uptime title is redrawn on the UI thread. Font
 * size, opacity, colour and the two resets write to the store at once. Most other values are
 * copied from the widgets into the store by saveSettings, which runs on pause or from the save
 * menu item and then updates widgets, restarts the notification service and sends a tick.
 */
package de.solnenor.uptimewidget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import yuku.ambilwarna.AmbilWarnaDialog;

@SuppressLint("ExportedPreferenceActivity")
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Backing store for every setting read or written here; the refresh handler replaces it with a
	 * new instance on each message, so every method uses whichever instance was built last.
	 */
	private UptimePrefs settingsStore;
	private PreferenceScreen widgetSettingsScreen;
	private PreferenceScreen fontColorScreen;
	private Preference donatePreference;
	private Preference batteryOptimizationPreference;
	private Preference resetPreference;
	private Preference resetTotalPreference;
	private Preference versionPreference;
	private Preference ratePreference;
	private Preference contactPreference;
	private Preference fontColorPreference;
	private Preference fontColorHexPreference;
	private SeekBarPreference fontOpacityPreference;
	private SeekBarPreference fontSizePreference;
	private CheckBoxPreference showNotificationPreference;
	private CheckBoxPreference showNotificationAlwaysPreference;
	private CheckBoxPreference recordBestUptimePreference;
	private CheckBoxPreference showBestUptimePreference;
	private CheckBoxPreference showAwakePreference;
	private CheckBoxPreference showTotalPreference;
	private CheckBoxPreference hideAllLabelPreference;
	private CheckBoxPreference notificationNoIconPreference;
	private Preference addWidgetPreference;
	private ListPreference widgetTouchPreference;
	private ListPreference notificationTouchPreference;
	private ListPreference backgroundPreference;
	private ListPreference textAlignPreference;
	private ListPreference alarmPreference;
	private ListPreference languagePreference;
	private Preference uptimeTextPreference;
	/**
	 * Looked up in onCreate and used only by saveSettings to clear all notifications.
	 */
	private NotificationManager notificationManager = null;
	/**
	 * Stays false unless onCreate finds a launch intent for the donation package that resolves to
	 * an activity; onDonateClick uses it to choose between launching that package and opening its
	 * store page.
	 */
	private boolean donateInstalled = false;
	/**
	 * Created in onCreate and cancelled in onDestroy; its thread only posts messages and never
	 * touches views.
	 */
	private Timer timer;

	/**
	 * Stays INVALID_APPWIDGET_ID when the activity is not opened with a widget id extra; it is
	 * returned in the result intent and addressed in the widget update broadcast.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Bound to the main looper so messages posted from the Timer thread are handled on the UI
	 * thread, where preference views may be changed.
	 */
	@SuppressLint("HandlerLeak")
	public Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		/*
		 * handleMessage() defines the operations to perform when the Handler
		 * receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message inputMessage) {
			// Rebuilt for each message so the summary reads freshly stored values.
			settingsStore = new UptimePrefs(getApplicationContext());
			// Stores the time since boot in whole seconds, e.g. 125400 ms becomes 125;
			// refreshUptimeSummary adds this to the stored total uptime.
			settingsStore.setCurrentUptime(SystemClock.elapsedRealtime() / 1000L);
			refreshUptimeSummary();
		}
	};

    /**
     * Opens a colour picker seeded with the stored font colour; only OK writes the chosen colour,
     * and cancel leaves the store unchanged.
     */
    private final OnPreferenceClickListener colorPickerListener = new OnPreferenceClickListener() {
      public boolean onPreferenceClick(final Preference preference) {
    	  int currentColor = settingsStore.getFontColor();
    	  AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingsActivity.this, currentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
    	    @Override
    	    public void onCancel(AmbilWarnaDialog dialog) {
    	    	
    	    }

    	    @Override
    	    public void onOk(AmbilWarnaDialog dialog, int color) {
    	    	settingsStore.setFontColor(color);
    	    }
    	  });

    	  dialog.show();
          // Returning true marks the click as handled.
          return true;
      }
  };
  
    /**
     * Lets the user type the font colour as up to six hex digits in a dialog whose field starts
     * with the current colour's RGB part.
     */
    private final OnPreferenceClickListener hexColorListener = new OnPreferenceClickListener() {
    	// Runs only from the positive button; text that parseInt cannot read, such as an empty
    	// field, is caught, shows the invalid-colour toast and leaves the stored colour as it was.
    	private void applyHexColor(EditText editText, @SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
  			try {
  				int value = Integer.parseInt(editText.getText().toString(), 16);
  				// Forces the alpha byte to FF, so input "FF8000" is stored as 0xFFFF8000 and a
  				// typed colour is always opaque.
  				value = value | 0xFF000000;
  				settingsStore.setFontColor(value);
  			} catch (Exception e) {
  				Toast.makeText(SettingsActivity.this, getString(R.string.toastInvalidColor), Toast.LENGTH_SHORT).show();
  				e.printStackTrace();
  			}
  		}

		public boolean onPreferenceClick(final Preference preference) {
		  int currentColor = settingsStore.getFontColor();
		  final EditText editText = new EditText(SettingsActivity.this);
		  // Drops alpha and pads to six upper-case digits, e.g. 0xFF00A0FF is shown as "00A0FF".
		  editText.setText(String.format("%06X", (0xFFFFFF & currentColor)));
		  InputFilter[] filterArray = new InputFilter[2];
		  // Rejects the whole inserted chunk by returning an empty string if any character is
		  // neither a digit nor a-f in either case; returning null keeps the input as typed.
		  filterArray[0] = (source, start, end, dest, dstart, dend) -> {
		  	for (int i = start; i < end; i++) {
		  		char c = source.toString().toLowerCase().charAt(i); 
		  		if (!Character.isDigit(source.charAt(i)) && c != 'a' && c != 'b' && c != 'c' && c != 'd' && c != 'e' && c != 'f') {
		  			return "";
		  		}
		  	}
		  	return null;
		  };
		  // Caps the text at six characters, the width of an RGB value.
		  filterArray[1] = new InputFilter.LengthFilter(6);
		  editText.setFilters(filterArray);
		  // Turns off suggestions so the keyboard does not offer word completions for hex strings.
		  editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
		  new AlertDialog.Builder(SettingsActivity.this)
	        .setTitle(getString(R.string.settingsFontColor))
	        .setMessage(getString(R.string.settingsFontColorMsg))
	        .setView(editText)
	        .setPositiveButton(getString(R.string.buttonPositive), (dialog, which) -> {applyHexColor(editText, dialog, which);})
	        .setNegativeButton(getString(R.string.buttonNegative), (dialog, which) -> {/* automatically closed */})
	        .show();
		  
		  return true;
	  }
   };

	/**
	 * Step order matters: the chosen locale is applied before the preference XML is inflated so
	 * titles load in that language, and RESULT_OK with the widget id is set early so any later
	 * finish returns it.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("BatteryLife")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingsStore = new UptimePrefs(getApplicationContext());
		applyLanguage(settingsStore.getLanguage());
		UptimeWidgetApplication.getInstance().applyLanguage(this);
		
		addPreferencesFromResource(R.xml.setings);
		setTitle(getString(R.string.settingsTitle));
		// initialize notification manager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Extras carry the widget id when a widget host opens this as its configuration screen;
		// otherwise appWidgetId stays invalid.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		
		widgetSettingsScreen = (PreferenceScreen) findPreference("uptimewidgetSettings");
		fontColorScreen = (PreferenceScreen) findPreference("fontColorScreen");
		resetPreference = findPreference("reset");
		resetTotalPreference = findPreference("resetTotal");
		versionPreference = findPreference("version");
		ratePreference = findPreference("rate");
		contactPreference = findPreference("contact");
		donatePreference = findPreference("donate");
		uptimeTextPreference = findPreference("uptimeText");
		fontColorPreference = findPreference("fontColor");
		fontColorHexPreference = findPreference("fontColorHex");
		fontOpacityPreference = (SeekBarPreference) findPreference("fontOpacity");
		widgetTouchPreference = (ListPreference) findPreference("listSettingsWidgetTouch");
		notificationTouchPreference = (ListPreference) findPreference("listSettingsNotificationTouch");
		backgroundPreference = (ListPreference) findPreference("listBackground");
		textAlignPreference = (ListPreference) findPreference("listTextAlign");
		alarmPreference = (ListPreference) findPreference("alarmValue");
		languagePreference = (ListPreference) findPreference("listLanguage");
		batteryOptimizationPreference = findPreference("disableBatteryOptimation");
		addWidgetPreference = findPreference("addWidgetToHomescreen");

		addWidgetPreference.setOnPreferenceClickListener(this::onAddWidgetClick);
		// The add-to-home-screen entry stays only where the launcher can pin widgets, which needs
		// API 26 or later.
		if (isPinWidgetUnsupported()) {
			widgetSettingsScreen.removePreference(addWidgetPreference);
		}
		
		batteryOptimizationPreference.setOnPreferenceClickListener(this::onBatteryOptimizationClick);

		// Requests to skip battery optimisation exist from API 23, so the entry is removed on
		// older systems.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			widgetSettingsScreen.removePreference(batteryOptimizationPreference);
		}

		fontSizePreference = (SeekBarPreference) findPreference("fontSize");
		// The seek bar is set from the store before its summary is built below.
		fontSizePreference.setValue(settingsStore.getFontSize());
		showNotificationPreference = (CheckBoxPreference) findPreference("checkBoxSettingsShowNotification");
		showNotificationAlwaysPreference = (CheckBoxPreference) findPreference("checkBoxSettingsShowNotificationAlways");
		recordBestUptimePreference = (CheckBoxPreference) findPreference("checkBoxSettingsRecordBestUptime");
		showBestUptimePreference = (CheckBoxPreference) findPreference("checkBoxSettingsShowBestUptime");
		showAwakePreference = (CheckBoxPreference) findPreference("checkBoxSettingsShowAwake");
		showTotalPreference = (CheckBoxPreference) findPreference("checkBoxSettingsShowTotal");
		hideAllLabelPreference = (CheckBoxPreference) findPreference("checkBoxSettingsHideAllLabel");
		notificationNoIconPreference = (CheckBoxPreference) findPreference("checkBoxSettingsNotificationNoIcon");
		
	    fontColorPreference.setOnPreferenceClickListener(colorPickerListener);
	    fontColorHexPreference.setOnPreferenceClickListener(hexColorListener);
		// Shows the colour as "#RRGGBB" without alpha.
		fontColorScreen.setSummary("#" + String.format("%06X", (0xFFFFFF & settingsStore.getFontColor())));
		
		fontOpacityPreference.setSummary(getString(R.string.settingsFontOpacity) + ": " + settingsStore.getFontOpacity() + "%");
		fontOpacityPreference.setOnPreferenceChangeListener(this::onFontOpacityChanged);

		fontSizePreference.setSummary(getString(R.string.settingsFontSize) + ": " + settingsStore.getFontSize());
		fontSizePreference.setOnPreferenceChangeListener(this::onFontSizeChanged);

		// The label helpers map stored numeric codes to strings; a code they do not list yields a
		// null summary.
		alarmPreference.setSummary(updateIntervalLabel(settingsStore.getAlarmValue()));
		alarmPreference.setOnPreferenceChangeListener(this::onAlarmChanged);

		backgroundPreference.setSummary(backgroundLabel(settingsStore.getListBackground()));
		backgroundPreference.setOnPreferenceChangeListener(this::onBackgroundChanged);

		textAlignPreference.setSummary(textAlignLabel(settingsStore.getTextAlign()));
		textAlignPreference.setOnPreferenceChangeListener(this::onTextAlignChanged);

		widgetTouchPreference.setSummary(widgetTouchLabel(settingsStore.getWidgetTouch()));
		widgetTouchPreference.setOnPreferenceChangeListener(this::onWidgetTouchChanged);

		notificationTouchPreference.setSummary(widgetTouchLabel(settingsStore.getNotificationTouch()));
		notificationTouchPreference.setOnPreferenceChangeListener(this::onNotificationTouchChanged);

		resetPreference.setOnPreferenceClickListener(this::onResetClick);
		resetTotalPreference.setOnPreferenceClickListener(this::onResetTotalClick);

		languagePreference.setSummary(languageLabel(settingsStore.getLanguage()));
		languagePreference.setOnPreferenceChangeListener(this::onLanguageChanged);

		// Version and Rate

		String versionName = null;
		int versionCode = 0;

		// If the package lookup throws, versionName stays null and versionCode stays 0, and the
		// summary shows those defaults.
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		versionPreference.setSummary(getString(R.string.version) + ": " + versionName + " (" + versionCode + ")");
		
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		PackageManager manager = getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(rateIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (infos.size() == 0) {
			widgetSettingsScreen.removePreference(ratePreference);
		}

		ratePreference.setOnPreferenceClickListener(preference -> launchIntent(rateIntent, preference));

		// A SENDTO mailto intent whose subject is the app name plus version; the contact entry is
		// removed if no installed app handles it.
		Intent contactIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@app.example", null)); 
		contactIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + versionName);		
		infos = manager.queryIntentActivities(contactIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (infos.size() == 0) {
			widgetSettingsScreen.removePreference(contactPreference);
		}

		contactPreference.setOnPreferenceClickListener(preference -> onContactClick(contactIntent, preference));

		// Donation

		Intent donateIntent;
		// Returns null when the donation package is not installed, leaving donateInstalled false.
		donateIntent = getPackageManager().getLaunchIntentForPackage("com.example.donate");

		if (donateIntent != null) {
			infos = manager.queryIntentActivities(donateIntent, PackageManager.MATCH_DEFAULT_ONLY);
			donateInstalled = infos.size() > 0;
		}
		
		// Only an installed donation package changes the summary; otherwise the summary from the
		// XML stays.
		if (donateInstalled) {
			donatePreference.setSummary(getString(R.string.donateSummary));
		} 
		
		donatePreference.setOnPreferenceClickListener(preference -> onDonateClick(donateIntent, preference));
		

		// Timer to update uptime preference
		refreshUptimeSummary();
		// First refresh after 3 s, then every second until onDestroy. The task runs on the Timer's
		// own thread.
		timer = new Timer();
		timer.schedule(new RefreshTask(), 3000, 1000);

	    // Brings the notification service in line with the stored setting each time the screen is
	    // created.
	    if (settingsStore.isShowNotification()) {
	        startService(new Intent(getApplicationContext(), UptimeService.class));
	    } else {
	        stopService(new Intent(getApplicationContext(), UptimeService.class));
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the save item is handled; true is returned for every item.
	    switch (item.getItemId()) {
		case R.id.menuSave:
			saveSettings();
			// finish leads to onPause, which calls saveSettings a second time.
			finish();
	        break;
	    }
		return true;
	}

	@Override
	protected void onPause() {
		// Saving on pause persists the values however the screen is left.
		saveSettings();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws at once, since the timer's first tick comes three seconds after creation.
		refreshUptimeSummary();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer thread so no refresh messages are posted after destroy.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Re-applies the chosen locale so getString returns text in that language, then takes the size
	 * from the seek bar itself rather than from newValue and stores it right away.
	 */
	private boolean onFontSizeChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		preference.setSummary(getString(R.string.settingsFontSize) + ": " + fontSizePreference.getValue());
		settingsStore.setFontSize(fontSizePreference.getValue());
		return true;
	}

	private boolean onAlarmChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		// newValue is the list entry's string value, e.g. "300" becomes 300 and picks the
		// 300-second label; the value itself is stored later by saveSettings.
		preference.setSummary(updateIntervalLabel(Integer.parseInt(String.valueOf(newValue))));
		return true;
	}

	private boolean onBackgroundChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		// Only the label changes here; the background code is stored by saveSettings.
		preference.setSummary(backgroundLabel(Integer.parseInt(newValue.toString())));
		return true;
	}

	private boolean onTextAlignChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		// Codes 0 to 2 map to left, centre and right; saveSettings stores the value.
		preference.setSummary(textAlignLabel(Integer.parseInt(newValue.toString())));
		return true;
	}

	private boolean onWidgetTouchChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		// Updates the label only; saveSettings stores the touch action.
		preference.setSummary(widgetTouchLabel(Integer.parseInt(newValue.toString())));
		return true;
	}

	private boolean onNotificationTouchChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		// Uses the same code table as the widget touch list.
		preference.setSummary(widgetTouchLabel(Integer.parseInt(newValue.toString())));
		return true;
	}

	private boolean onResetClick(@SuppressWarnings("unused") Preference preference) {
		showResetDialog();
		return true;
	}

	/**
	 * Both dialog buttons share this listener; only the positive button clears the stored best
	 * uptime to 0.
	 */
	private void onResetConfirmed(final DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			applyLanguage(settingsStore.getLanguage());
			settingsStore.setUptime(0);
			break;
		}
	}

	/**
	 * Same pattern as onResetConfirmed, but clears the stored total uptime.
	 */
	private void onResetTotalConfirmed(final DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			applyLanguage(settingsStore.getLanguage());
			settingsStore.setTotalUptime(0);
			break;
		}
	}

	/**
	 * Finishing first and starting a new instance rebuilds every preference title in the new
	 * locale; onPause of the old instance saves the settings.
	 */
	private void restart() {
		finish();
		startActivity(new Intent(this, SettingsActivity.class));
	}

	private void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = this::onResetConfirmed;

		builder.setTitle(getText(R.string.reset) + "?")
				.setPositiveButton(getText(android.R.string.yes), listener)
				.setNegativeButton(getText(android.R.string.no), listener)
				.show();
	}

	private void showResetTotalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = this::onResetTotalConfirmed;

		builder.setTitle(getText(R.string.resetTotal) + "?")
				.setPositiveButton(getText(android.R.string.yes), listener)
				.setNegativeButton(getText(android.R.string.no), listener)
				.show();
	}

	/**
	 * Sends the widget update, copies every widget value into the store, clears notifications when
	 * needed, restarts the notification service and finally sends a tick.
	 */
	private void saveSettings() {
		Intent updateIntent = new Intent(this, UptimeWidget_1x1.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Targets only appWidgetId, which is invalid when the screen was not opened by a widget
		// host.
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
		sendBroadcast(updateIntent);

		boolean showNotification = showNotificationPreference.isChecked();
		// Always-show is stored as false whenever notifications are off, so it is never stored as
		// true while showing is off.
		boolean showNotificationAlways = showNotification ? showNotificationAlwaysPreference.isChecked() : false;
		
		settingsStore.setAlarmValue(alarmPreference.getValue());
		settingsStore.setListBackground(backgroundPreference.getValue());
		settingsStore.setTextAlign(textAlignPreference.getValue());
		settingsStore.setShowNotification(showNotification);
		settingsStore.setShowNotificationAlways(showNotificationAlways);
		settingsStore.setShowBestUptime(showBestUptimePreference.isChecked());
		settingsStore.setRecordBestUptime(recordBestUptimePreference.isChecked());
		settingsStore.setShowAwake(showAwakePreference.isChecked());
		settingsStore.setShowTotal(showTotalPreference.isChecked());
		settingsStore.setHideAllLabel(hideAllLabelPreference.isChecked());
		settingsStore.setWidgetTouch(widgetTouchPreference.getValue());
		settingsStore.setNotificationTouch(notificationTouchPreference.getValue());
		settingsStore.setFontOpacity(fontOpacityPreference.getValue());
		settingsStore.setFontSize(fontSizePreference.getValue());
		settingsStore.setShowNoIcon(notificationNoIconPreference.isChecked());
		settingsStore.setLanguage(languagePreference.getValue());
		
		// Clears every notification of this app when notifications are off or no widget is placed.
		if (!showNotification || BaseUptimeWidget.countWidgets(getApplicationContext()) == 0) {
			notificationManager.cancelAll();
		} 
		
		// The service is always stopped and, if enabled, started again, so a running service is
		// restarted after each save.
		stopService(new Intent(getApplicationContext(), UptimeService.class));
		if (showNotification) {
			startService(new Intent(getApplicationContext(), UptimeService.class));
		}

		Intent tickIntent = new Intent("com.example.uptimewidget.TICK");
		// Since Android 8 manifest receivers no longer get most implicit broadcasts, so the tick
		// goes through BroadcastUtils.broadcastToAll and the periodic job is rescheduled; older
		// systems send a plain broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
  		    BroadcastUtils.broadcastToAll(getApplicationContext(), tickIntent);
  		    UptimeJobService.scheduleJob(getApplicationContext());
		} else {
  		    sendBroadcast(tickIntent);
		}
		
	}


	/**
	 * The title always shows the current uptime; the summary gets a best line and/or a total line,
	 * one per line, and keeps its previous text when neither is enabled.
	 */
	private void refreshUptimeSummary() {
		int mode = 0;
		String summary;
		String details = null;
		// The first format call happens before any setSeconds; later calls reuse this formatter
		// with explicit seconds.
		UptimeFormatter formatter = new UptimeFormatter(false);

		summary = getString(R.string.uptime) + ": " + formatter.format(getApplicationContext(), mode);
		uptimeTextPreference.setTitle(summary);
		
		if (settingsStore.isShowBestUptime()) {
			formatter.setSeconds((int)settingsStore.getUptime());
			details = getString(R.string.best) + ": " + formatter.format(getApplicationContext(), mode);
		}
		
		if (settingsStore.isShowTotal()) {
			// Total is the stored total plus the current session, e.g. 7200 + 125 = 7325 seconds,
			// cast to int.
			formatter.setSeconds((int)(settingsStore.getTotalUptime() + settingsStore.getCurrentUptime()));
			summary = getString(R.string.total) + ": " + formatter.format(getApplicationContext(), mode);
			// Total goes on its own line below the best uptime
			details = details == null ? summary : details + "\n" + summary;
		}

		if (details != null) {
			uptimeTextPreference.setSummary(details);
		}
	}

	private void applyLanguage(String language) {
		applyLanguageAndMaybeRestart(language, false);
	}


	/**
	 * The null check is needed because onCreate applies the locale before languagePreference is
	 * looked up.
	 */
	private void applyLanguageAndMaybeRestart(String language, boolean restart) {
		BaseUptimeWidget.setLocale(getApplicationContext(), language);
		if (languagePreference != null) {
			languagePreference.setSummary(languageLabel(language));
		}
		if (restart) {
			restart();
		}
	}

  
	/**
	 * Asks the launcher to pin a 2x1 widget; the success callback is a broadcast PendingIntent
	 * built by BroadcastUtils.resolveReceiverIntent from an intent aimed at this activity, and
	 * nothing happens below API 26.
	 */
	private void requestPinWidget() {	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			if (appWidgetManager.isRequestPinAppWidgetSupported()) {
				ComponentName componentName = new ComponentName(getApplicationContext(), UptimeWidget_2x1.class);
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				PendingIntent successCallback = PendingIntent.getBroadcast(getApplicationContext(), 0, BroadcastUtils.resolveReceiverIntent(getApplicationContext(), intent), PendingIntent.FLAG_UPDATE_CURRENT);
				appWidgetManager.requestPinAppWidget(componentName, null, successCallback);
			} else {
				Toast.makeText(getApplicationContext(), "Not supported", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Used for both the widget and the notification touch lists; codes 0, 10 and 20 are open
	 * settings, reload and do nothing, anything else gives null.
	 */
	private String widgetTouchLabel(int widgetTouch) {
		int labelId;
		switch (widgetTouch) {
		case 0:
			labelId = R.string.settingsWidgetTouchSettingsOpenSettings;
			break;
		case 10:
			labelId = R.string.settingsWidgetTouchSettingsReload;
			break;
		case 20:
			labelId = R.string.settingsWidgetTouchSettingsDoNothing;
			break;
		default:
			return null;
		}
		return getString(labelId);
	}

	/**
	 * Codes 0 to 6 each have their own string; any other code gives null.
	 */
	private String backgroundLabel(int background) {
		int labelId;
		switch (background) {
		case 0:
			labelId = R.string.settingsBackground0;
			break;
		case 1:
			labelId = R.string.settingsBackground1;
			break;
		case 2:
			labelId = R.string.settingsBackground2;
			break;
		case 3:
			labelId = R.string.settingsBackground3;
			break;
		case 4:
			labelId = R.string.settingsBackground4;
			break;
		case 5:
			labelId = R.string.settingsBackground5;
			break;
 		case 6:
			labelId = R.string.settingsBackground6;
			break;
		default:
			return null;
		}
		
		return getString(labelId);
	}

	/**
	 * Compares codes ignoring case, so "ZH_tw" matches "zh_TW"; any unlisted value, including an
	 * empty one, gets the default label.
	 */
	private String languageLabel(String language) {
		int labelId;
		if (language.equalsIgnoreCase("en")) {
			labelId = R.string.settingsLanguageEnglish;
		} else if (language.equalsIgnoreCase("de")) {
			labelId = R.string.settingsLanguageGerman;
		} else if (language.equalsIgnoreCase("it")) {
			labelId = R.string.settingsLanguageItalian;
		} else if (language.equalsIgnoreCase("ru")) {
			labelId = R.string.settingsLanguageRussian;
		} else if (language.equalsIgnoreCase("es")) {
			labelId = R.string.settingsLanguageSpanish;
		} else if (language.equalsIgnoreCase("tr")) {
			labelId = R.string.settingsLanguageTurkish;
		} else if (language.equalsIgnoreCase("pl")) {
			labelId = R.string.settingsLanguagePolish;
		} else if (language.equalsIgnoreCase("sv")) {
			labelId = R.string.settingsLanguageSwedish;
		} else if (language.equalsIgnoreCase("fr")) {
			labelId = R.string.settingsLanguageFrench;
		} else if (language.equalsIgnoreCase("fa")) {
			labelId = R.string.settingsLanguagePersian;
		} else if (language.equalsIgnoreCase("zh_TW")) {
			labelId = R.string.settingsLanguageTraditionalChinese;
		} else if (language.equalsIgnoreCase("zh_CN")) {
			labelId = R.string.settingsLanguageSimplifiedChinese;
		} else if (language.equalsIgnoreCase("bg")) {
			labelId = R.string.settingsLanguageBulgarian;
		} else {
			labelId = R.string.settingsLanguageDefault;
		}
		
		return getString(labelId);
	}

	/**
	 * Codes 0, 1 and 2 map to left, centre and right; other codes give null.
	 */
	private String textAlignLabel(int textAlign) {
		int labelId;
		switch (textAlign) {
		case 0:
			labelId = R.string.left;
			break;
		case 1:
			labelId = R.string.center;
			break;
		case 2:
			labelId = R.string.right;
			break;
		default:
			return null;
		}
		
		return getString(labelId);
	}

	/**
	 * Takes the update interval in seconds; only the eight listed values have a label, others give
	 * null.
	 */
	private String updateIntervalLabel(int seconds) {
		int labelId;
		switch (seconds) {
		case 1:
			labelId = R.string.settingsUpdate1;
			break;
		case 10:
			labelId = R.string.settingsUpdate10;
			break;
		case 30:
			labelId = R.string.settingsUpdate30;
			break;
		case 60:
			labelId = R.string.settingsUpdate60;
			break;
		case 300:
			labelId = R.string.settingsUpdate300;
			break;
		case 900:
			labelId = R.string.settingsUpdate900;
			break;
		case 1800:
			labelId = R.string.settingsUpdate1800;
			break;
		case 3600:
			labelId = R.string.settingsUpdate3600;
			break;
		default:
			return null;
		}
		
		return getString(labelId);
	}

	/**
	 * Any exception from startActivity is swallowed so a failed launch leaves the screen open.
	 */
	private boolean launchIntent(Intent intent, @SuppressWarnings("unused") Preference preference) {
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
		return true;
	}
	
	private boolean onContactClick(Intent intent, @SuppressWarnings("unused") Preference clickedPreference) {
		try {
			// Wraps the mail intent in a chooser titled with the contact summary; exceptions are
			// swallowed.
			startActivity(Intent.createChooser(intent, getText(R.string.contactSummary)));
		} catch (Exception e) {
		}
		return true;
	}
	
	private boolean onDonateClick(Intent donateIntent, @SuppressWarnings("unused") Preference clickedPreference) {
		// With the package installed its launch intent is started; otherwise its store page is
		// opened, and a toast is shown if no activity handles the market link.
		if (donateInstalled) {
			startActivity(donateIntent);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.donate")).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "Google Play not installed", Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}
	
	// ----- Helper -----
	
	private boolean isPinWidgetUnsupported() {
		// Starts as unsupported, and an exception thrown during the check leaves it that way.
		boolean pinWidgetUnsupported = true;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
				pinWidgetUnsupported = false;
			}
		} catch (Exception ignore) {
		}
		return pinWidgetUnsupported;
	}

	private boolean onAddWidgetClick(@SuppressWarnings("unused") Preference clickedPreference) {
		requestPinWidget();
		return true;
	}

	@SuppressLint("BatteryLife")
	private boolean onBatteryOptimizationClick(@SuppressWarnings("unused") Preference clickedPreference) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
		return true;
	}

	private boolean onResetTotalClick(@SuppressWarnings("unused") Preference clickedPreference) {
		showResetTotalDialog();
		return true;
	}

	/**
	 * Shows the opacity as a percentage, e.g. "…: 80%", and stores it at once.
	 */
	private boolean onFontOpacityChanged(Preference preference, Object newValue) {
		applyLanguage(settingsStore.getLanguage());
		preference.setSummary(getString(R.string.settingsFontOpacity) + ": " + fontOpacityPreference.getValue() + "%");
		settingsStore.setFontOpacity(fontOpacityPreference.getValue());
		return true;
	}

	/**
	 * Updates the label for the new code, applies the locale and restarts the activity so all
	 * titles reload.
	 */
	private boolean onLanguageChanged(Preference preference, Object newValue) {
		preference.setSummary(languageLabel(newValue.toString()));
		applyLanguageAndMaybeRestart(newValue.toString(), true);		
		return true;
	}

	/**
	 * Runs on the Timer thread; it only posts a message, whose what value of 1 the handler
	 * ignores.
	 */
	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
}
