/*
 * Re-arms the periodic update check each time an intent is handled, using an alarm below Lollipop
 * and a scheduled job from Lollipop on.
 */
package com.syviNia.eScanLockdown.services

import android.app.IntentService
import android.content.Intent
import android.os.Build

import com.syviNia.eScanLockdown.utilities.Utilities

class AlarmService : IntentService("UpUpdateService") {
    override fun onHandleIntent(intent: Intent?) {
        val utilities = Utilities(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            utilities.scheduleAlarm()
        }else{
            utilities.scheduleJob()
        }


    }
}
