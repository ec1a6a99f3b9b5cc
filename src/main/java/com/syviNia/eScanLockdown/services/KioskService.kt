/*
 * Enforces a kiosk lockdown by polling the foreground app every 500 ms on a worker thread. When a
 * package that is not permitted is on top, it brings back either the single allowed app or the
 * kiosk launcher. eScanIsInBackground fills the shared companion fields currentTopPackage and
 * currentTopActivity. checkPackageExclude then tests those fields against lists kept in default
 * shared preferences, and restoreAppState performs the redirect. Polling continues while isRunning
 * is true, and five quick shakes switch single-app mode off for ten seconds.
 */
package com.syviNia.eScanLockdown.services

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import com.syviNia.eScanLockdown.controller.eScanKioskLauncher
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog
import com.squareup.seismic.ShakeDetector

class KioskService : Service(), ShakeDetector.Listener {

    companion object{
        /**
         * Written by the polling thread in eScanIsInBackground and read right after by
         * checkPackageExclude and restoreAppState; being in the companion, they are shared by
         * every instance.
         */
        var currentTopPackage = ""
        var currentTopActivity = ""
    }

    /**
     * Loop condition for the polling thread; it is set false when this app is found in front or in
     * onDestroy, which ends polling after the current sleep.
     */
    var isRunning = false

    /**
     * Each shake schedules its own reset to zero 3 s later, so five shakes must land before the
     * first reset fires, e.g. shakes at 0, 0.5, 1, 1.5 and 2 s reach 5 before the reset at 3 s.
     */
    var shakeCount = 0
    private val shakeDetector = ShakeDetector(this)
    override fun onCreate() {
        super.onCreate()
        WriteLog.writeGeneralLog(this,"Kiosk Service Started ")
        val accelerometer = getSystemService(SENSOR_SERVICE) as SensorManager
            shakeDetector.start(accelerometer)
    }

    /**
     * Clears the single-app flag so restoreAppState brings up the launcher, then after 10 s sets
     * the flag again so restoreAppState relaunches the single app.
     */
    override fun hearShake() {
        shakeCount++
        Handler().postDelayed( {
             shakeCount = 0
        }, 3000)

        if(shakeCount >= 5){
            val preference = PreferenceManager.getDefaultSharedPreferences(this)
            val enableMode = preference.getBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES, false)
            // Only acts while single-app mode is set; otherwise the count just waits for its
            // pending resets to clear it.
            if (enableMode) {
                WriteLog.writeGeneralLog(this,"Exit From Single App Mode for 10 Second , By Shaking event listner  ")
                preference.edit().putBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES, false).apply()
                // Passing this app's own package means restoreAppState shows no blocked toast,
                // because it skips the toast for its own package name.
                restoreAppState(packageName)
                shakeCount = 0
                Handler().postDelayed( {
                    WriteLog.writeGeneralLog(this,"Restore Single Mode ")
                    PreferenceManager.getDefaultSharedPreferences(this@KioskService).edit().putBoolean(
                        CommonGlobalVar.SINGLE_MODE_ENABLES, true
                    ).apply()
                    restoreAppState(packageName)
                    shakeCount = 0
                }, 10000)
            }
        }
        Log.e("Shake is called ","  ****************  "+ shakeCount)

    }

    override fun onDestroy() {
        isRunning = false
        shakeDetector.stop()
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    val INTERVAL = 500L //delay between checks, in milliseconds

    private val TAG = "KioskService"

    /**
     * Last package redirected to the launcher; a toast is shown only when the blocked package
     * differs from it, so repeated redirects of the same app show one toast.
     */
    var prevApp = ""

    /**
     * Starts the poll loop on a new thread and returns START_STICKY so the system recreates the
     * service after killing it. A package refused by checkPackageExclude is redirected. An allowed
     * one is still redirected while single-app mode is set, and that flag counts as true when
     * absent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val helper = CommonGlobalVar();
        isRunning = true
        //a service runs on the application's main thread - so we need to start a new thread
        Thread {
            do {
                    try {
                        // When kiosk mode is inactive, isRunning is left unchanged, so the loop
                        // keeps sleeping and checking.
                        if (helper.isKioskModeActive(this)) {
                                if (eScanIsInBackground()) {
                                    if (!checkPackageExclude(currentTopPackage, currentTopActivity)) {
                                        WriteLog.writeGeneralLog(this,"Application is Blocked $currentTopPackage")
                                        restoreAppState(currentTopPackage)
                                    } else {
                                        val preference =
                                            PreferenceManager.getDefaultSharedPreferences(
                                                this@KioskService
                                            )
                                        val enableMode =
                                            preference.getBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES, true)
                                        if (enableMode) {
                                            restoreAppState(currentTopPackage)
                                            WriteLog.writeGeneralLog(this,"Single Mode Enabled$currentTopPackage")
                                        }
                                        isRunning = true
                                    }
                                } else {
                                    // This app is in front, so the loop ends after this pass's
                                    // sleep.
                                    isRunning = false
                                }
                        }
                    } catch (e: Exception) {
                        // A failed pass is only printed, and the loop carries on with the next
                        // check.
                        e.printStackTrace()
                    }
                    try {
                        Thread.sleep(INTERVAL)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
            } while (isRunning)

            // After the loop ends, the service stops itself only if this app is in front.
            if (!eScanIsInBackground())
                stopSelf()
        }.start()
        return START_STICKY
    }

    /**
     * Returns true when the foreground package is not this app and records that package and
     * activity in the companion fields. Below Lollipop it reads the top task from
     * ActivityManager.getRunningTasks. From Lollipop on it asks Utilities.getProcessNew for a
     * "package|activity" string and keeps polling until one arrives.
     */
    private fun eScanIsInBackground() : Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.getRunningTasks(1)

                val topActivity = tasks[0].topActivity.toString()

            if (topActivity.isEmpty()) {
                // wait until the top activity is known
                do {
                    val topActivity = tasks[0].topActivity.toString()
                    if (!topActivity.isEmpty()) {
                        currentTopPackage = tasks[0].topActivity.packageName
                        currentTopActivity = tasks[0].topActivity.className

                        return !packageName.equals(tasks[0].topActivity.packageName)
                    }
                } while (topActivity.isEmpty())
            } else {
                currentTopPackage = tasks[0].topActivity.packageName
                currentTopActivity = tasks[0].topActivity.className
                return !packageName.equals(tasks[0].topActivity.packageName)
            }

        } else {

            val util = Utilities(this@KioskService)
            val toPackageName = util.getProcessNew()
            if (toPackageName != null) {
                // Part 0 of the split is the package and part 1 the activity, e.g.
                // "com.example.app|com.example.app.Main" gives those two names.
                currentTopPackage = toPackageName.split("|")[0]
                currentTopActivity = toPackageName.split("|")[1]
                Log.e("Current Activity 1111",currentTopPackage+"  "+currentTopActivity)
                return !packageName.equals(currentTopPackage)
            } else {
                // poll until the foreground process is known
                while (true) {
                    val topPackageName = util.getProcessNew()
                    if (topPackageName != null) {
                        currentTopPackage = topPackageName.split("|")[0]
                        currentTopActivity = topPackageName.split("|")[1]
                        Log.e("Current Activity 000",currentTopPackage+"  "+currentTopActivity)
                    }

                    if (topPackageName != null)
                        break
                }
                return !packageName.equals(currentTopPackage)
            }
        }

        return false
    }
    /**
     * With single-app mode set, which counts as true when absent, it launches the package from
     * singleAppPackage. Otherwise it opens the kiosk launcher and shows a long toast naming the
     * blocked package, unless that package is this app.
     */
    private fun restoreAppState(packageName: String) {
        try {
            WriteLog.writeGeneralLog(this, "App Restore")
            val preference = PreferenceManager.getDefaultSharedPreferences(this)

            val enableMode = preference.getBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES, true)
            if (enableMode) {
                // This local shadows the parameter, so the launch target comes only from
                // preferences.
                val packageName = singleAppPackage()
                Log.e("Single App Package ", packageName)
                val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
                startActivity(intent)

            } else {
                WriteLog.connectionLog(this, "Launch Home Screen ")
                val intent = Intent(this, eScanKioskLauncher::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) //required when starting an activity from a service
                startActivity(intent)

                if (prevApp != packageName) {
                    prevApp = packageName
                    // Toasts go through the main looper because this method is also called from
                    // the polling thread.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        // Code here will run in UI thread
                        if(!this.getPackageName().equals(packageName,true))
                        Toast.makeText(
                            getApplicationContext(),
                            packageName + " is blocked by eScan Kiosk Lockdown",
                            Toast.LENGTH_LONG
                        ).show()
                    })
                }
            }

        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns the package of the last entry in the comma-separated "name:package" list, e.g.
     * "Mail:com.a.mail,Maps:com.a.maps" gives "com.a.maps". An entry without a colon is skipped,
     * and a missing list gives an empty string.
     */
    private fun singleAppPackage(): String {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        val allInstalled = preference.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")
        var packageName = ""
        if (!allInstalled.equals("UNKNOWN")) {
            val appWithPackage = allInstalled!!.split(",")
            for (appEntry in appWithPackage) {
                try {
                    packageName = appEntry.split(":")[1]
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return packageName
    }

    /**
     * Checks run in order and the first match allows the app. The order is: system non-launchable
     * apps when system apps are allowed, the allow list, the camera package, an empty name, this
     * app, the Play Store when enabled, its verify-apps screen, package installers, then the
     * selected application list; anything else is blocked.
     */
    private fun checkPackageExclude(
        forGroundPackage: String,
        forGroundActivity: String
    ): Boolean {
        val helper = CommonGlobalVar();
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        val allInstalled = preference.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")   //All selected Application List
        //If Allow System App After Enable this we will check Package NON Launchable List  Start
        if (preference.getBoolean(CommonGlobalVar.ALLOW_SYSTEM_APP,false)){
            val systemNonLaunchable = preference.getString(CommonGlobalVar.SYSTEM_NON_LAUNCHABLE_APP, "UNKNOWN")
            if (listHasPackage(systemNonLaunchable, forGroundPackage))
                return true
        }
        //End
        val allowAppList = preference.getString(CommonGlobalVar.ALLOW_APP, "UNKNOWN")
        if (listHasPackage(allowAppList, forGroundPackage)
        ) {
            return true
        }

        //If This is Camera App
        val cameraPkg = preference.getString(CommonGlobalVar.SYSTEM_CAMERA_PACKAGE, "UNKNOWN")
        // When no camera package is stored, the default "UNKNOWN" only matches a package of that
        // exact name.
        if (forGroundPackage == cameraPkg) return true
        //Unknown foreground package
        if(forGroundPackage.isEmpty()){
            return true
        }
        //The eScan app itself is always allowed
        if (forGroundPackage == this.packageName) {
            return true
        }
        // Allow the Play Store when it is enabled
        if ((helper.isPlaystoreEnabled(applicationContext))
            and (forGroundPackage.equals("com.android.vending", true))
        ) {
            return true
        }

        if (forGroundPackage.equals("com.android.vending", true)
            and forGroundActivity.contains(
                "security.settings.VerifyAppsSettingsActivity",
                true
            )
        ) {
            return true
        }
        if (forGroundPackage.equals("com.google.android.packageinstaller", true)) {
            return true
        }
        // Any name ending in ".packageinstaller", ignoring case, is allowed.
        if (forGroundPackage.endsWith(".packageinstaller", true)) {
            return true
        }

        // Only an exact, case-sensitive match on the package part of a "name:package" entry allows
        // the app.
        if (!allInstalled.equals("UNKNOWN")) {
            val appWithPackage = allInstalled!!.split(",")
            for (appEntry in appWithPackage) {
                try {
                    val pkgName = appEntry.split(":")[1]
                    if (pkgName == forGroundPackage) {
                        return true
                    }

                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }

            }
        }
        return false
    }

    /**
     * Splits the list on runs of characters other than letters, digits, dots and underscores, then
     * compares each token to the trimmed package ignoring case. For example, "com.a.x, com.b.y"
     * checked against "COM.B.Y" returns true, while a null list or blank package returns false.
     */
    private fun listHasPackage(list: String?, pkg: String): Boolean {
        val target = pkg.trim()
        if (target.isEmpty() || list == null) return false
        return list.split(Regex("[^A-Za-z0-9._]+")).any { it.equals(target, true) }
    }
}
