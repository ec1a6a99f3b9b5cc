/*
 * Reacts to the policy-change broadcast by sending a kiosk-policy-applied event, then acting on
 * whichever POLICY_CHANGED flags are set in default shared preferences. A kiosk change clears this
 * app as preferred home, resets the kiosk flags, sends a disable event, changes component state,
 * opens the home screen and ends the process. A license change relaunches eScanKioskLauncher. An
 * app-list change clears its flag, reports listed packages that are not installed, and relaunches
 * the launcher. A password change only clears its flag. Other actions are ignored.
 */
package com.syviNia.eScanLockdown.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import com.syviNia.eScanLockdown.controller.eScanKioskLauncher
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Events
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog

class CustomBroadcast : BroadcastReceiver() {

    private val TAG = "CustomBroadcast"

    override fun onReceive(context: Context, intent: Intent?) {

        Log.v(TAG, "onReceive")

        if (intent?.action == CommonGlobalVar.CUSTOM_BROADCAST_POLICY_CHANGE) {

            Log.v(TAG, "policy wakeup broadcast")

            try {

                // This event is sent before any flag is checked, so it goes out even when no flag
                // is set.
                policyApplied(context)

                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                val prefEditor = pref.edit()

                // if policy for kiosk mode is changed then disable kiosk mode and go to the default home

                if (pref.getBoolean(CommonGlobalVar.POLICY_CHANGED_KIOSK, false)) {

                    try {

                        Log.v(TAG, "POLICY_CHANGED_KIOSK for enabled and disabled")

                        // Clears this package's preferred-activity choices, so it no longer stays
                        // the default HOME app.
                        context.packageManager.clearPackagePreferredActivities(context.packageName)


                        prefEditor.putBoolean(CommonGlobalVar.POLICY_CHANGED_KIOSK, false)
                        prefEditor.putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false)
                        prefEditor.putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
                        prefEditor.putBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT,false)
                        prefEditor.putBoolean(CommonGlobalVar.FINAL_POLICY_SET, false)
                        // commit writes synchronously, so the reset flags are stored before
                        // System.exit ends the process below.
                        prefEditor.commit()
                        Events(context).sendEvent(Events.KIOSK_DISABLE_EVENT)


                        val commonGlobalVar = CommonGlobalVar()

                        commonGlobalVar.changeComponentState(false, context)


                        // ACTION_MAIN with CATEGORY_HOME brings up the home screen, or a chooser,
                        // now that this app is no longer the preferred home.
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startMain);
                        // Ends the whole process, so on this path the license, app-list and
                        // password checks below are never reached.
                        System.exit(0)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }



                // if policy for license is changed then relaunch the home activity

                if (pref.getBoolean(CommonGlobalVar.POLICY_CHANGED_LICENSE, false)) {

                    Log.v(TAG, "POLICY_CHANGED_LICENSE for expire status")

                    WriteLog.writeGeneralLog(context, "Launched Home Activity ")

                    val intent = Intent(context, eScanKioskLauncher::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)

                }

                if (pref.getBoolean(CommonGlobalVar.POLICY_CHANGED_APP_LIST, false)) {


                    Log.v(TAG, "POLICY_CHANGED_APP_LIST broadcast receive send applied and app not installed event if not installed")

                    // The flag is cleared before the check, so a failure below does not repeat the
                    // check on the next broadcast.
                    prefEditor.putBoolean(CommonGlobalVar.POLICY_CHANGED_APP_LIST, false)
                    prefEditor.apply()

                    try {

                        val ut = Utilities(context)
                        val getAppList = pref.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")

                        if (getAppList.equals("UNKNOWN")) {

                            // do nothing

                        } else {

                            val getSplitByComma = getAppList.split(",")
                            var appListNotInstalled = ""

                            if (getSplitByComma.isNotEmpty()) {

                                getSplitByComma.forEach {

                                    val getSecondSplit = it.split(":")
                                    val nameOfApp = getSecondSplit[0]
                                    // Entries without ":" are skipped, and package names are
                                    // trimmed before the install check.
                                    val pkgName = getSecondSplit.getOrNull(1)?.trim() ?: return@forEach

                                    if (!ut.checkAppStatus(pkgName)) {

                                        // Each missing package is followed by "|", e.g.
                                        // "com.a.maps|com.b.mail|".
                                        appListNotInstalled += pkgName + "|"
                                    }

                                }

                                try {

                                    if (appListNotInstalled.isEmpty()) {


                                    } else {

                                        Log.v(TAG, "not installed app send event :" + appListNotInstalled)

                                        // The "|"-joined list is the event payload, and the event
                                        // is sent only when at least one package is missing.
                                        Events(context).sendEventMDM(Events.APP_NOT_INSTALLED_EVENT, appListNotInstalled)

                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }


                            }else{

                            }
                        }


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }



                    // The launcher is relaunched even if the check above throws, because the catch
                    // only logs.
                    val intent = Intent(context, eScanKioskLauncher::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    WriteLog.writeGeneralLog(context, "Launched Home Activity ")
                    context.startActivity(intent)

                }


                // if policy for password is changed then only reset the flag

                if (pref.getBoolean(CommonGlobalVar.POLICY_CHANGED_PASSWORD, false)) {
                    Log.v(TAG, "POLICY_CHANGED_PASSWORD")

                    prefEditor.putBoolean(CommonGlobalVar.POLICY_CHANGED_PASSWORD, false)
                    prefEditor.apply()

                }



            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }



    /**
     * Exceptions from sending are caught here, so a failure does not stop the flag handling in
     * onReceive.
     */
    fun policyApplied(context: Context) {

        try {

            Events(context).sendEvent(Events.KIOSK_POLICY_APPLIED_EVENT)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
