/*
 * Sends broadcasts on one action, carrying an event code in the "data" extra and optionally a
 * string in "package_kiosk". The companion holds the action and the event codes that callers pass
 * in. Any exception from sending is caught and printed, so callers get no failure signal.
 */
package com.syviNia.eScanLockdown.utilities

import android.content.Context
import android.content.Intent

class Events(var mContext: Context) {
    /**
     * Same broadcast as sendEvent, plus the package string extra.
     */
    fun sendEventMDM(eventNumber: Int, eventValue: String) {
        try {
            val intent = Intent(MDM_EVENT_ACTION)
            intent.putExtra("data", eventNumber)
            intent.putExtra("package_kiosk", eventValue)
            mContext.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendEvent(eventNumber: Int) {
        try {
            val intent = Intent(MDM_EVENT_ACTION)
            intent.putExtra("data", eventNumber)
            mContext.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        val KIOSK_ENABLED_EVENT: Int = 7076
        val KIOSK_DISABLE_EVENT: Int = 7077
        val KIOSK_POLICY_APPLIED_EVENT: Int = 7078
        val KIOSK_PASSWORD_USED_EVENT: Int = 7079
        val KIOSK_SYNC_EVENT: Int = 7080
        val APP_NOT_INSTALLED_EVENT: Int = 7081

        val MDM_EVENT_ACTION: String = "com.syviNia.mdm.KIOSK_EVENTS"
    }
}
