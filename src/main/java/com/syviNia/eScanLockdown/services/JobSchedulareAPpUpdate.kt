/*
 * Starts CheckAppUpdateService each time the scheduled job fires, foreground-started from Android
 * O, and reports the job finished at once.
 */
package com.syviNia.eScanLockdown.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class JobSchedulareAPpUpdate : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {

        Log.e("Job Schedular ", " ******* Called ")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, CheckAppUpdateService::class.java))
        } else {
            startService(Intent(this, CheckAppUpdateService::class.java))
        }

        // false tells the scheduler the work is done; the started service runs on its own.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {

       // false means a stopped job is not rescheduled.
       return false
    }

}
