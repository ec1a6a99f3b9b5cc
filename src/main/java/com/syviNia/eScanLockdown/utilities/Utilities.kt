/*
 * Gathers facts about installed packages, the display, the SIM and app usage, and schedules a
 * periodic update check. Each instance holds one Context, and nearly every method reaches the
 * PackageManager, system services or shared preferences through it; calls share no other state.
 * Package scans hand their results to CommonGlobalVar.storeAppPolicies, and the usage-event
 * queries report which app is in front. scheduleUpdateCheck and cancelAppUpdate branch on the same
 * API level and reuse the same job id and PendingIntent, so a cancel targets what was scheduled.
 */
package com.syviNia.eScanLockdown.utilities

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import androidx.annotation.RequiresApi

import com.syviNia.eScanLockdown.services.AppUpdateReceiver
import com.syviNia.eScanLockdown.services.JobSchedulareAPpUpdate

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Date

class Utilities(mContext: Context) {

    /**
     * Public and reassignable. All instance methods except getRootPath read it, so changing it
     * redirects every later call.
     */
    var mContext=mContext
    private  val  TAG="Utilities"
    /**
     * Builds a comma-separated list of system packages that have no launch intent, for example
     * "a,b,". Each name is followed by a comma, including the last one. The list is stored under
     * SYSTEM_NON_LAUNCHABLE_APP. Packages with a launch intent are skipped whether or not they are
     * system apps.
     */
    fun   retriveSystemNonLaunchableApp(){
        Log.e("Function is Launched "," ****************** ")
        val pm = mContext.packageManager
        val packageList = pm.getInstalledApplications(0)
        val TempArrayList = ArrayList<ApplicationInfo>()
        var systemApp: String? = ""
        for (i in packageList.indices) {
            if (mContext.packageManager
                    .getLaunchIntentForPackage(packageList[i].packageName) != null) {
                TempArrayList.add(packageList[i])
            } else if (packageList[i].flags and ApplicationInfo.FLAG_SYSTEM == 1) {
                    Log.e("System app Package ", packageList[i].packageName)
                    systemApp = systemApp + packageList[i].packageName + ","
            }
        }
        val globalVar= CommonGlobalVar()
        globalVar.storeAppPolicies(CommonGlobalVar.SYSTEM_NON_LAUNCHABLE_APP,systemApp!!,mContext)

        }
    /**
     * Looks for system apps that answer ACTION_IMAGE_CAPTURE. Each match is passed to
     * storeAppPolicies under the same key, in query order, and also sets SYSTEM_CAMERA_CHECKED to
     * true. If no system camera app matches, nothing is stored.
     */
    fun   retriveSystemCameraApp() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = mContext.packageManager
        val cameraApps = packageManager.queryIntentActivities(cameraIntent, 0)
        for (i in cameraApps.indices) {
            val cameraInfo = cameraApps[i]
            val mAi = cameraInfo.activityInfo.applicationInfo
            if (mAi.flags and ApplicationInfo.FLAG_SYSTEM == 1) {
                val globalVar= CommonGlobalVar()
                globalVar.storeAppPolicies(CommonGlobalVar.SYSTEM_CAMERA_PACKAGE,mAi.packageName,mContext);
                globalVar.storeAppPolicies(CommonGlobalVar.SYSTEM_CAMERA_CHECKED,true,mContext)

            }
        }
        }
    /**
     * Before Android M, overlay permission is granted at install time, so true is returned without
     * any check.
     */
    fun detectWindowOverlay(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        } else {
            return Settings.canDrawOverlays(mContext)
        }
    }
    /**
     * Keeps only the digits of versionName, so "2.10.3" becomes 2103. A missing package, a null
     * versionName, a name with no digits, or a digit string too long for Int throws inside the try
     * and leaves the result at 0.
     */
    fun  getVersion(packageName: String,packageManager: PackageManager):Int{
        var numericVersion =0
        val versionNumber:String
        try {
            versionNumber = packageManager.getPackageInfo(packageName, 0).versionName
            numericVersion = versionNumber.replace("[^0-9]".toRegex(), "").toInt()
        } catch (e: Exception) {
            Log.e("Excp version conversion",e.message.toString())
        }
     Log.e(packageName," "+numericVersion )
        return numericVersion
    }
    private fun firstNonNull(vararg dates: Date?): Date? {
        return if (dates.isNotEmpty()) dates[0] else null
    }
    /**
     * Reads the first install time of the package through reflection.
     *
     * @return Returns the install date of the package, or null if it cannot be read.
     */
    fun installTimeFromPackageManager(packageManager: PackageManager, packageName: String): Date? {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Only the five exception types caught below become null. Any other exception thrown
            // in this block reaches the caller.
            val firstInstallTimeField = PackageInfo::class.java.getField("firstInstallTime")
            val firstInstallTime = firstInstallTimeField.getLong(packageInfo)
            return Date(firstInstallTime)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        } catch (e: IllegalAccessException) {
            return null
        } catch (e: NoSuchFieldException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: SecurityException) {
            return null
        }
    }
    /**
     * Returns the last-modified time of the installed APK file in milliseconds. It returns 0 when
     * the package is unknown or the file is missing.
     */
    fun apkUpdateTime(packageName: String): Long {
        try {
            val app = mContext.packageManager.getApplicationInfo(packageName, 0)
            val apkFile = File(app.sourceDir)
            return if (apkFile.exists()) apkFile.lastModified() else 0
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }
    }
    /**
     * An app counts as installed only if it is both found by the package manager and has a launch
     * intent. A found package with no launcher entry gives false.
     */
    fun checkAppStatus(uri: String): Boolean {
        var appInstalled: Boolean
        try {
            mContext.packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            appInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            appInstalled = false
        }

        try {
            if (mContext.packageManager.getLaunchIntentForPackage(uri) == null) {
                appInstalled = false
            }
        } catch (e: Exception) {
            appInstalled = false
        }

        return appInstalled
    }

    /**
     * Returns the package of the activity that resolves the HOME intent. If nothing resolves, the
     * !! throws inside the try and the method falls through to "".
     */
    fun defaultHome(): String {
        val HOME = Intent(Intent.ACTION_MAIN)
        HOME.addCategory(Intent.CATEGORY_HOME)
        try {
            val resolveInfo = mContext.packageManager
                    .resolveActivity(HOME, PackageManager.MATCH_DEFAULT_ONLY)
            return if (resolveInfo!!.activityInfo.packageName != null)
                resolveInfo.activityInfo.packageName
            else
                ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    fun defaultLauncher(): Boolean {
        try {
            val HOME = Intent(Intent.ACTION_MAIN)
            HOME.addCategory(Intent.CATEGORY_HOME)

            val resolveInfo = mContext.packageManager
                    .resolveActivity(
                            HOME, PackageManager.MATCH_DEFAULT_ONLY)
            // The package "android" is returned when no default home is set and the system chooser
            // would appear. That case is treated as this app not being the launcher.
            if (resolveInfo!!.activityInfo.packageName == "android") {
                return false
            } else {
                return resolveInfo.activityInfo.packageName == mContext.packageName
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    fun deviceCurrentOrientation():Int{

        return mContext.resources.configuration.orientation
    }
    /**
     * apply() commits the change to memory at once and writes it to disk in the background.
     */
    fun storePrefrences(key:String,value:String){
        val sp =
                PreferenceManager.getDefaultSharedPreferences(mContext)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()

    }

    /**
     * The result is inverted: it is true when usage-stats access is not granted, and also when any
     * exception occurs. It is false only when the mode is MODE_ALLOWED.
     */
    fun appUsagePermission(): Boolean {
        try {
            val info = mContext.packageManager.getApplicationInfo(mContext.packageName, 0)
            val appOpsManager = mContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    info.uid, info.packageName)
            return mode != AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            return true
        }

    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    fun getProcessNew():String ? {
        var foreGroundPakageName:String? = null
        var className: String? = null
        try {
            val mUsageStatsManager = mContext.getSystemService("usagestats") as UsageStatsManager
            val endTime = System.currentTimeMillis()
            val begintime = endTime - 10000
            val events = mUsageStatsManager.queryEvents(begintime, endTime)
            while (events.hasNextEvent()) {
                val event = UsageEvents.Event()
                events.getNextEvent(event)
                when (event.eventType) {
                    UsageEvents.Event.MOVE_TO_FOREGROUND -> {
                        foreGroundPakageName = event.packageName
                        className = event.className
                    }

                    UsageEvents.Event.MOVE_TO_BACKGROUND -> if (event.packageName == foreGroundPakageName) foreGroundPakageName = null
                }
            }
            if (foreGroundPakageName != null) {
                // className comes from the same foreground event as the package, so the pair stays
                // consistent.
                foreGroundPakageName = foreGroundPakageName + "|" + className
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return foreGroundPakageName
    }



    /**
     * Uses a 20-second window and keeps the package of the last MOVE_TO_FOREGROUND event, ignoring
     * background events. Below Lollipop, with no events, or on any error, it returns "".
     */
    fun getProcessNew_another(usage: UsageStatsManager): String {
        var currentApp = ""
        try {
            val time = System.currentTimeMillis()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val appList2 = usage.queryEvents(time - 1000 * 20, time)
                // One Event object is reused and overwritten by each getNextEvent call.
                val currentEvent = UsageEvents.Event()
                if (appList2 != null) {
                    while (appList2.hasNextEvent()) {
                        appList2.getNextEvent(currentEvent)
                        if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            currentApp = currentEvent.packageName
                        }

                    }
                } else {
                    throw NullPointerException()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return currentApp
    }









    /**
     * Returns densityDpi, a value such as 480 that getIconSize takes as its input.
     */
    fun getDensity(): Int {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.densityDpi
    }

    /**
     * Only builds the path under the app's external files directory; the folder is not created
     * here.
     */
    fun getRootPath(context: Context): String {
        val rootFile = File(context.getExternalFilesDir(null), "appDownloaded")
        return rootFile.absolutePath
    }

    /**
     * Picks the largest unit whose value is strictly above 1. For example, 1536 gives dKb = 1.5,
     * shown as "1.50KB". Exactly 1024 gives dKb = 1.0, which fails the > 1 test, so the result is
     * "1024.00B".
     */
    fun formatFileSize(l: Long): String {
        val k = 1024L
        val mk = k * k
        val gk = mk * k
        val tk = gk * k

        val dTb = (l / tk.toDouble())
        val dGb = l / gk.toDouble()
        val dMb = l / mk.toDouble()
        val dKb = l / k.toDouble()
        val dB = l.toDouble()
        val twoDecimalForm = DecimalFormat("0.00")

        if (dTb > 1) {
            return twoDecimalForm.format(dTb) + "TB"
        } else if (dGb > 1) {
            return twoDecimalForm.format(dGb) + "GB"
        } else if (dMb > 1) {
            return twoDecimalForm.format(dMb) + "MB"
        } else if (dKb > 1) {
            return twoDecimalForm.format(dKb) + "KB"
        } else
            return twoDecimalForm.format(dB) + "B"

    }

    /**
     * Alarm below Lollipop, JobScheduler from Lollipop on. cancelAppUpdate uses the same split.
     */
    fun scheduleUpdateCheck() {
        val currentapiVersion = android.os.Build.VERSION.SDK_INT
        if (currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            scheduleAlarm()
        } else {
            scheduleJob()
        }

    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    fun scheduleJob() {
        Log.e("Job Schedular is set ", " *****************   ")
        val js = mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler


        val onCall = ComponentName(mContext, JobSchedulareAPpUpdate::class.java)
        // Job id 1001 is the id cancelAppUpdate cancels. Scheduling again with the same id
        // replaces the earlier job.
        val builder = JobInfo.Builder(1001, onCall)
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // 82,800,000 ms is 23 hours. scheduleAlarm uses the same period.
        val intervaltime = 82800000L
        builder.setPeriodic(intervaltime)
        // After a failed run, the retry delay grows linearly from 6000 ms.
        builder.setBackoffCriteria(6000, JobInfo.BACKOFF_POLICY_LINEAR)
        js.schedule(builder.build())
    }

    fun scheduleAlarm() {
        Log.e("Alarm is Set ", " *****************   ")
        val time: Long
        val alarmManager = mContext
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A trigger time of 0 is already in the past for RTC_WAKEUP, so the first alarm fires as
        // soon as the system allows.
        time=0
        val alarmIntent = Intent(mContext, AppUpdateReceiver::class.java)
        // Request code 0 with this plain intent must match the PendingIntent built in
        // cancelAppUpdate, or the cancel would not find this alarm.
        val pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0)

        val intervaltime = 82800000L

        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP, time, intervaltime, pendingIntent)
    }

    fun rescheduleKiosk() {
        Log.e("Alarm is Set ", " *****************   ")

        val alarmManager = mContext
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(mContext, AppUpdateReceiver::class.java)
        // The custom action and the KIOSK_EXIT_BROADCAST request code make this PendingIntent
        // distinct from the update alarm. Because of that, setting it does not replace the
        // repeating alarm.
        alarmIntent.action=CommonGlobalVar.CUSTOM_BROADCAST_RESCHEDULE_KIOSK
        val pendingIntent = PendingIntent.getBroadcast(mContext,
                CommonGlobalVar.KIOSK_EXIT_BROADCAST, alarmIntent, 0)

        // A one-shot alarm 120,000 ms (two minutes) from now. Calling again before it fires resets
        // the same PendingIntent to a new time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * 60 * 1000).toLong(), pendingIntent)
    }

    fun cancelAppUpdate() {
        val currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {

            val alarmManager = mContext
                    .getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent(mContext, AppUpdateReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0)
            alarmManager.cancel(pendingIntent)
        } else {
            val tm = mContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            tm.cancel(1001)
        }

    }




    //To get Screen Width and Height in inches
    companion object {
        fun calculateScreenWidthInches(displayMetrics: DisplayMetrics): Double {
            val screenwidth = displayMetrics.widthPixels
            val widthDpi = displayMetrics.xdpi
            // Computes widthPixels / xdpi. With 1080 px and xdpi 320 this is 1080 / 320 = 3.375.
            // An xdpi of 0 yields Infinity or NaN.
            return screenwidth.toDouble() / widthDpi // x pixels / dpi is width in inches
        }

        /**
         * Same method as the width calculation using heightPixels and ydpi. For example, 1920 px
         * at 320 ydpi gives 6.0.
         */
        fun calculateScreenHeightInches(displayMetrics: DisplayMetrics): Double {
            val screenheight = displayMetrics.heightPixels
            val heightDpi = displayMetrics.ydpi

            return screenheight.toDouble() / heightDpi // y pixels / dpi is height in inches
        }
    }
    /**
     * Only SIM_STATE_UNKNOWN gives false. Every other state, including SIM_STATE_ABSENT, gives
     * true.
     */
    fun isSimSlotAvailable():Boolean{
        var mIsSimSolt: Boolean
        val telMgr = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = telMgr.simState
            mIsSimSolt= when (simState) {
            TelephonyManager.SIM_STATE_ABSENT ->
                true
            TelephonyManager.SIM_STATE_NETWORK_LOCKED ->
                true
            TelephonyManager.SIM_STATE_PIN_REQUIRED ->
                true
             TelephonyManager.SIM_STATE_UNKNOWN->
                 false
            TelephonyManager.SIM_STATE_READY ->
                true
            else -> true
        }

        return mIsSimSolt

    }
    /**
     * Maps a densityDpi value to the size for its density bucket. For example, 400 is above XHIGH
     * (320) but not above XXHIGH (480), so it gives 144. Values above XXXHIGH keep the starting
     * 240.
     */
    fun getIconSize(density: Int): Int {
        var size = 240
        if (density <= DisplayMetrics.DENSITY_LOW) {
            size = 36
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            size = 48
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            size = 72
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            size = 96
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            size = 144
        } else if (density <= DisplayMetrics.DENSITY_XXXHIGH) {
            size = 192
        } else if (density < DisplayMetrics.DENSITY_XXXHIGH) {
            size = 50
        }
        return size
    }




}
