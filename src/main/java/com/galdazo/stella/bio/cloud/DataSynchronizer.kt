/*
 * Schedules one deferred data sync. On Lollipop and later this goes through JobScheduler running
 * DataUploadJob. On older versions an AlarmManager alarm starts DataService with its sync action.
 * Both paths wait at least CHECK_PERIOD, and each call schedules a single run.
 */
package com.galdazo.stella.bio.cloud

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * 120 seconds, i.e. 120000 ms, the minimum delay for both job and alarm.
 */
val CHECK_PERIOD: Long = TimeUnit.SECONDS.toMillis(120)

private fun scheduleAlarm(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val intent = Intent(context, DataService::class.java)
    intent.action = DataService.ACTION_SYNC_DATA
    val pendingService = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    // Request code 0 with FLAG_UPDATE_CURRENT makes repeat calls replace the pending alarm;
    // ELAPSED_REALTIME does not wake a sleeping device.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CHECK_PERIOD, pendingService)
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun scheduleJob(context: Context) {
    val componentName = ComponentName(context, DataUploadJob::class.java)
    // Fixed job id 0, so rescheduling replaces any pending job with that id.
    val builder = JobInfo.Builder(0, componentName)
    builder.setMinimumLatency(CHECK_PERIOD)
    // The deadline forces the job to run by 20 minutes even if the network requirement is unmet.
    builder.setOverrideDeadline(TimeUnit.MINUTES.toMillis(20))
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    val jobId = jobScheduler.schedule(builder.build())
    // schedule returns a result code, not an id; failure is only logged.
    if (jobId != JobScheduler.RESULT_SUCCESS) {
        Log.i("DataSynchronizer", "Failed to schedule data sync job.")
    }
}

fun scheduleDataUpload(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        scheduleJob(context)
    } else {
        scheduleAlarm(context)
    }
}
