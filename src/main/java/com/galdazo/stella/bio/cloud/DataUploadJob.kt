/*
 * Runs data sync as a JobService. onStartJob binds DataService, the connection callback starts the
 * sync, and the sync's completion callback cancels the handler, unbinds, reports jobFinished and
 * schedules the next job. onStopJob and onDestroy cancel or unbind early. A non-null dataService
 * marks an active binding, so unbinding happens at most once per bind.
 */
package com.galdazo.stella.bio.cloud

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.util.Log

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class DataUploadJob : JobService() {
    private val tag = javaClass.simpleName

    private var syncHandler: DataService.SyncHandler? = null
    private var jobParams: JobParameters? = null
    private var dataService: DataService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            dataService = (service as DataService.CloudLocalBinder).getService()
            startSync()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            dataService = null
        }
    }

    private fun startSync() {
        // If dataService is null nothing runs and syncHandler becomes null.
        syncHandler = dataService?.sync({
            Log.d(tag, "Data sync job finished")
            syncHandler?.cancel()
            unbindDataService()
            jobFinished(jobParams, false)
            // Rescheduling here repeats the sync roughly every CHECK_PERIOD or longer.
            scheduleJob(this)
        })

    }

    private fun unbindDataService() {
        try {
            synchronized(this@DataUploadJob) {
                if (null != dataService) {
                    unbindService(serviceConnection)
                    dataService = null
                }
            }
        } catch (exception: Exception) {
            Log.e(tag, "Unbind error", exception)
        }
    }

    override fun onDestroy() {
        unbindDataService()
        super.onDestroy()
    }


    override fun onStartJob(params: JobParameters?): Boolean {
        jobParams = params
        if (null == dataService) {
            bindService(Intent(this, DataService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
        // True keeps the job held while sync runs asynchronously, until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        syncHandler?.cancel()
        unbindDataService()
        // True asks the system to reschedule the interrupted job.
        return true

    }
}
