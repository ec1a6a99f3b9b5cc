/*
 * Routes broadcasts by action: after boot it opens SplashActivity and starts AlarmService to
 * re-arm the periodic check. The kiosk reschedule broadcast only reopens SplashActivity. Any other
 * action starts CheckAppUpdateService directly.
 */
package com.syviNia.eScanLockdown.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.SplashActivity

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {


        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            // Set the alarm here.
            val intent1 = Intent(context, SplashActivity::class.java)
            // A receiver's context is not an activity, so without FLAG_ACTIVITY_NEW_TASK
            // startActivity would throw.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent1)

            val alarmIntent = Intent(context, AlarmService::class.java)
            // Android O restricts starting services from the background, so the foreground variant
            // is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(alarmIntent)
            } else {
                context?.startService(alarmIntent)
            }
        } else if (intent?.action == CommonGlobalVar.CUSTOM_BROADCAST_RESCHEDULE_KIOSK) {

            Toast.makeText(context,"Boot Received ",Toast.LENGTH_SHORT).show()
            Log.e("Custom Launcher ", " ################### ***********************   ")

            val intent1 = Intent(context, SplashActivity::class.java)
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent1)

        }else {
            // Any action not matched above, including a null intent, falls through to an immediate
            // update check.
            context?.startService(Intent(context, CheckAppUpdateService::class.java))
        }
    }
}
