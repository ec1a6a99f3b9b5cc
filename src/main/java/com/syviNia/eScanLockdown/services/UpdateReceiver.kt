/*
 * After boot it starts AlarmService; any other broadcast starts CheckAppUpdateService and opens
 * SplashActivity in a new task. A null intent or action takes the second path, since the nullable
 * equals returns false.
 */
package com.syviNia.eScanLockdown.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.syviNia.eScanLockdown.utilities.SplashActivity

class UpdateReceiver() : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action.equals(Intent.ACTION_BOOT_COMPLETED,false)) {
            val alarmIntent = Intent(context, AlarmService::class.java)
            context?.startService(alarmIntent)
        } else {
            context?.startService(Intent(context, CheckAppUpdateService::class.java))

            val intent = Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)

        }
    }
}
