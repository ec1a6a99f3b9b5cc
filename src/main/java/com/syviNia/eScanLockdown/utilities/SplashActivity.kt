/*
 * Shows an animated splash screen, waits a short delay, and then chooses which screen to open from
 * flags stored in the default SharedPreferences. onCreate posts one delayed callback. That
 * callback first checks the EULA flag, then whether policies decode and the MDM client app is
 * active, then the kiosk flag, and then the permission checks in checkAllPermissions. Only when
 * all of these pass does checkKioskSetup choose between launcher setup, clearing the default home,
 * and the kiosk home screen. onDestroy cancels the pending callback, so nothing is opened after
 * the activity has gone.
 */
package com.syviNia.eScanLockdown.utilities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.controller.ClearDefaultHome
import com.syviNia.eScanLockdown.controller.LauncherSetup
import com.syviNia.eScanLockdown.controller.LicenseForm
import com.syviNia.eScanLockdown.controller.MDMSetup
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.APP_USAGE_STAT_PERMISSION
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.CLEAR_DEFAULT_HOME
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.DRAW_OVER_OTHER_PERMISSION
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.FINAL_POLICY_SET
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.IS_APP_FIRST_LAUNCH
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.IS_EULA_DONE
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar.Companion.KIOSK_ENABLED

class SplashActivity : AppCompatActivity() {

    private val TAG = SplashActivity::class.java.simpleName
    /**
     * The splash delay in milliseconds: 10 or 2000.
     */
    var splashDelay: Long = 10
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the posted routing can start activities directly.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashscreen_layout)
        Utilities(this).retriveSystemNonLaunchableApp()

        // Component state is switched with false before any routing; it is switched with true
        // again only on the kiosk path, in checkKioskSetup.
        CommonGlobalVar().changeComponentState(false, this@SplashActivity)
        WriteLog.writeGeneralLog(this, "Splash Activity Started ");
        val pref = PreferenceManager.getDefaultSharedPreferences(this@SplashActivity)
        Utilities(this@SplashActivity).retriveSystemCameraApp()
        // short splash delay once the first launch flag is set, 2 seconds otherwise
        splashDelay = if (pref.getBoolean(IS_APP_FIRST_LAUNCH, false)) {
            10
        } else {
            2000
        }
        // A failure to load or start the scale animation is only printed, so routing still happens
        // after the delay.
        try {
            val animation = AnimationUtils.loadAnimation(this, R.anim.scale)
            findViewById<ConstraintLayout>(R.id.splash_view).startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The callback runs on the main looper after the delay, so the next screen is chosen only
        // once the animation has had time to play. onDestroy removes it if the splash closes first.
        handler.postDelayed({
             // show main activity when EULA is true
             if (PreferenceManager.getDefaultSharedPreferences(this@SplashActivity).getBoolean(IS_EULA_DONE, false)) {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                val utilities = Utilities(this@SplashActivity)
                 // The MDM client check takes its package identifier from the mdm_client string
                 // resource.
                 val isMDMAppEnable = utilities.checkAppStatus(resources.getString(R.string.mdm_client))
                 var isDecodeSuccess: Boolean
                 val policySetter = PolicySetter(this)
                 // Any exception thrown while decoding policies counts as a failed decode, which
                 // sends the user to MDMSetup.
                 isDecodeSuccess = try {
                     policySetter.decodePolicies(true)
                 } catch (e: Exception) {
                     false
                 }
                 // Kotlin's infix and() does not short-circuit, so all four operands are always
                 // evaluated, and checkAllPermissions() may write its permission flags even when
                 // decoding failed or kiosk mode is off.
                 if (isDecodeSuccess.and(isMDMAppEnable).and(pref.getString(KIOSK_ENABLED, "0").equals("1", ignoreCase = true)).and(checkAllPermissions())) {
                    checkKioskSetup(PreferenceManager.getDefaultSharedPreferences(this@SplashActivity))

                } else {
                     Log.e("Exception occured ", "*********************  111111 ")
                     // Reached when any of the four checks is false, for example policies decode
                     // but KIOSK_ENABLED is "0".
                     startActivity(Intent(this@SplashActivity, MDMSetup::class.java))
                    finish()
                }
            } else {
                // Without the EULA flag, the license form opens before any policy or permission
                // check.
                startActivity(Intent(this@SplashActivity, LicenseForm::class.java))
                finish()
            }
        }, splashDelay)
    }

    override fun onDestroy() {
        // Passing null removes every callback and message on this handler, so the delayed routing
        // cannot start an activity after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Routes an already-approved device according to the current default home. It records in
     * CLEAR_DEFAULT_HOME whether that default must be cleared, and every branch reads prefs passed
     * in by the caller.
     */
    private fun checkKioskSetup(defaultPref: SharedPreferences) {
        val utilities = Utilities(this)
        try {
            CommonGlobalVar().changeComponentState(true, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When defaultHome() reports "android", CLEAR_DEFAULT_HOME is stored as false and launcher
        // setup opens.
        if (utilities.defaultHome() == "android") {
            defaultPref.edit().putBoolean(CLEAR_DEFAULT_HOME, false).apply()
            startActivity(Intent(applicationContext, LauncherSetup::class.java))
            finish()
        } else {
            // apply() updates the in-memory preferences at once, even though the disk write is
            // asynchronous, so the read of CLEAR_DEFAULT_HOME below already returns true.
            defaultPref.edit().putBoolean(CLEAR_DEFAULT_HOME, true).apply()
            val homeAsDefault = utilities.defaultLauncher()
            // FINAL_POLICY_SET defaults to false, so until it is stored, the kiosk launcher path
            // still opens LauncherSetup.
            val isSetupCompleted = defaultPref.getBoolean(FINAL_POLICY_SET, false)
            if (!homeAsDefault) {
                if (defaultPref.getBoolean(CLEAR_DEFAULT_HOME, false)) {
                    startActivity(Intent(applicationContext, ClearDefaultHome::class.java))
                    finish()
                } else {
                    startActivity(Intent(applicationContext, LauncherSetup::class.java))
                }
            } else {
                if (isSetupCompleted) {
                    WriteLog.connectionLog(this, "Launch Home Screen ");
                    startActivity(Intent(this@SplashActivity, eScanKioskLauncher::class.java))
                    finish()
                } else {
                    startActivity(Intent(this@SplashActivity, LauncherSetup::class.java))
                    finish()
                }
            }
        }
    }

    private fun isOverlayAllowed(): Boolean {
        return Utilities(this@SplashActivity).detectWindowOverlay()
    }

    /**
     * Returns true only when every check for the running API level passes. All puts share one
     * editor and are applied only on success, so a failed check writes nothing.
     */
    fun checkAllPermissions(): Boolean {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val utilities = Utilities(this)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit()
        val policyManager = PolicyManager(this)
        val isAdminActive = policyManager.isAdminActive()

        // From Android O, the unknown-sources check is the per-app canRequestPackageInstalls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationPermission = notificationManager.isNotificationPolicyAccessGranted
            val settingPermission = Settings.System.canWrite(this)
            val isDrawOverOtherAppsGrantedFirstCheck = isOverlayAllowed()
            val usageAccess = utilities.appUsagePermission()
            val sourceAccess = packageManager.canRequestPackageInstalls()
            // notification policy access is only required when a SIM slot is available
            if (isDrawOverOtherAppsGrantedFirstCheck && usageAccess.not() && settingPermission && (notificationPermission.or(utilities.isSimSlotAvailable().not())) && sourceAccess && isAdminActive) {
                defaultSharedPreferences.putBoolean(DRAW_OVER_OTHER_PERMISSION, true)
                defaultSharedPreferences.putBoolean(APP_USAGE_STAT_PERMISSION, true)
                defaultSharedPreferences.apply()
                return true
            } else {
                return false
            }


        } else {
            // On M up to N_MR1, unknown sources is the global INSTALL_NON_MARKET_APPS setting,
            // where 1 means allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val settingPermission = Settings.System.canWrite(this)
                val isDrawOverOtherAppsGrantedFirstCheck = isOverlayAllowed()
                val usageAccess = utilities.appUsagePermission()
                val sourceAccess = Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS) == 1
                // Unlike the O branch, || short-circuits here, so isSimSlotAvailable() is called
                // only when notification policy access is not granted.
                if (isDrawOverOtherAppsGrantedFirstCheck && usageAccess.not() && settingPermission && isAdminActive && sourceAccess && (notificationManager.isNotificationPolicyAccessGranted || !utilities.isSimSlotAvailable())) {
                    defaultSharedPreferences.putBoolean(DRAW_OVER_OTHER_PERMISSION, true)
                    defaultSharedPreferences.putBoolean(APP_USAGE_STAT_PERMISSION, true)
                    defaultSharedPreferences.apply()
                    return true
                } else {
                    return false
                }
            } else {
                // Below M, only the usage check and device-admin state are tested, and only
                // APP_USAGE_STAT_PERMISSION is written; putBoolean returns the editor, so apply()
                // is chained onto it.
                val usageAccess = utilities.appUsagePermission()
                if (usageAccess.not() && isAdminActive) {
                    defaultSharedPreferences.putBoolean(APP_USAGE_STAT_PERMISSION, true).apply()
                    return true
                } else {
                    return false
                }

            }
        }
    }
}
