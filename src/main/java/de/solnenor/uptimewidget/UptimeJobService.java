/*
 * Produces a periodic tick as a chain of one-shot jobs. Each job passes a TICK intent to
 * BroadcastUtils.broadcastToAll and then schedules the next job. The gap between jobs is the alarm
 * value read from the preferences.
 */
package de.solnenor.uptimewidget;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UptimeJobService extends JobService {

	public static void scheduleJob(Context context) {
		UptimePrefs prefs = new UptimePrefs(context);
		// The stored value is in seconds. With the default of 60, the job waits at least 60000 ms
		// and must run by 120000 ms.
		long interval = prefs.getAlarmValue() * 1000; // intervall in milliseconds

		// The job id is fixed at 1, so each call replaces the pending job instead of adding a
		// second one.
		JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, UptimeJobService.class))
				.setMinimumLatency(interval)
				.setOverrideDeadline(interval + 60 * 1000) // max deadline is interval + 1min
				.setPersisted(true); // persist across device reboots

		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			jobScheduler.schedule(builder.build());
		}
	}

	private void runTick() {
		Log.i("uptimewidget", "com.example.uptimewidget.TICK");
		BroadcastUtils.broadcastToAll(getApplicationContext(), new Intent("com.example.uptimewidget.TICK"));
		scheduleJob(this.getApplicationContext());
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		runTick();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks the scheduler not to reschedule a job that was stopped before it
		// finished.
		return false;
	}
}
