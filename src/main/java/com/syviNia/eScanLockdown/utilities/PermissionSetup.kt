/*
 * Shows a checklist of the permissions a kiosk lockdown needs and, once all of them hold, moves on
 * to launcher setup. onResume re-reads every permission each time the screen comes back to the
 * foreground. It marks granted rows with a check icon, points each row at the matching system
 * settings page, then calls checkAllPermissions, which can hand off to checkKioskSetup with no tap
 * needed. The proceed button runs the same checks and toasts the first missing permission instead.
 * Which permissions count depends on the API level and, for DND access, on whether a SIM slot
 * exists.
 */
package com.syviNia.eScanLockdown.utilities

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.controller.ClearDefaultHome
import com.syviNia.eScanLockdown.controller.LauncherSetup
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher

/**
 * Keeps no permission state in fields: every check is re-run in onResume or at click time, and the
 * only fields are constants and the proceed button listener.
 */
class PermissionSetup : AppCompatActivity() {

    private val TAG = "PermissionSetup"
    private val REQUEST_ENABLE = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_layout)
        // Overlay and write-settings are granted at runtime only from API 23, so their rows are
        // hidden below it; onResume also skips those checks there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val cardView = findViewById<CardView>(R.id.draw_over_view)
            cardView.visibility = View.GONE
            val cardView1 = findViewById<CardView>(R.id.write_setting_view)
            cardView1.visibility = View.GONE
        }

        // isNotificationPolicyAccessGranted exists only from API 23, so the DND row is hidden on
        // older versions as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val cardView = findViewById<CardView>(R.id.notification_setting_view)
            cardView.visibility = View.GONE
        }
    }

    /**
     * Runs on first display and again after returning from each settings page opened below, so
     * icons and allGranted always reflect the current grants; the click listeners are attached
     * again on each pass.
     */
    override fun onResume() {
        super.onResume()

        val policyManager = PolicyManager(this)
        if (policyManager.isAdminActive) {
            val adminImage = findViewById<ImageView>(R.id.adminAdmin_icon)
            adminImage.setImageResource(R.drawable.ic_check_primary_48dp)
        }
        // allGranted starts from device admin and is ANDed with each check that applies to the
        // running API level; it only decides which message text is shown.
        var allGranted = policyManager.isAdminActive

        // Request device admin activation
        val devicAdminView = findViewById<CardView>(R.id.deviceAdmin_setting_view)
        devicAdminView.setOnClickListener {
            if (!policyManager.isAdminActive) {
                val i = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policyManager.adminComponent)
                i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "After activating admin, you will be able to block application uninstalling.")
                // No result handler for request code 100 appears here; the new admin state is
                // picked up when onResume runs again on return.
                startActivityForResult(i, 100)
            } else {
                Toast.makeText(this, "Admin permission is already enabled ", Toast.LENGTH_LONG).show()
            }
        }

        val utilities = Utilities(this@PermissionSetup)
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // appUsagePermission returns true while usage access is still missing, so allGranted
            // and the icon use its negation. Example: access granted gives false, allGranted keeps
            // its value and the row shows a check.
            val isAllowed = utilities.appUsagePermission()
            Log.v(TAG, "app usage Permission isAllowed $isAllowed")
            allGranted = allGranted and !isAllowed
            val appViewUsage = findViewById<CardView>(R.id.app_usage_view)
            // The listener captures isAllowed from this pass; because onResume runs again after
            // the settings page closes, the captured value is renewed.
            appViewUsage.setOnClickListener {
                if (isAllowed) {
                    Log.v(TAG, "app_usage_view click")
                    val setting = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    startActivity(setting)
                } else
                    Toast.makeText(this, "permission granted successfully", Toast.LENGTH_LONG).show()


            }
            if (!isAllowed) {
                val appImage = findViewById<ImageView>(R.id.app_usage_image)
                appImage.setImageResource(R.drawable.ic_check_primary_48dp)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val isDrawAllowed = isOverlayAllowed()
            Log.v(TAG, "can draw over other app : $isDrawAllowed")
            allGranted = allGranted and isDrawAllowed

            val drawOverView = findViewById<CardView>(R.id.draw_over_view)
            drawOverView.setOnClickListener {
                if (!isDrawAllowed) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    startActivity(intent)
                } else
                    Toast.makeText(this, "permission granted successfully", Toast.LENGTH_LONG).show()


            }
            if (isDrawAllowed) {
                val drawImage = findViewById<ImageView>(R.id.draw_over_app_image)
                drawImage.setImageResource(R.drawable.ic_check_primary_48dp)
                // With overlay granted and usage access present, the message and button are set
                // early here; the block at the end of onResume sets them again from allGranted.
                if (!utilities.appUsagePermission()) {
                    val textViewMessage = findViewById<TextView>(R.id.permission_message)
                    textViewMessage.text = resources.getString(R.string.permission_granted)
                    val button = findViewById<Button>(R.id.permission_click)
                    button.text = resources.getString(R.string.proceed)
                }

                allGranted = allGranted and isDrawAllowed
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val writeSetting = findViewById<CardView>(R.id.write_setting_view)
            writeSetting.setOnClickListener {
                // Unlike the other rows, this listener asks canWrite at click time rather than
                // using a value captured during onResume.
                val hasAllPermission = Settings.System.canWrite(this@PermissionSetup)
                if (hasAllPermission) {
                    Toast.makeText(this, "permission granter successfully ", Toast.LENGTH_SHORT).show()
                } else {
                    // The package URI opens this app's own entry instead of the full list of apps.
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).let { startActivity(it) }
                }
            }
            if (Settings.System.canWrite(this@PermissionSetup)) {
                val writeSettingAllow = findViewById<ImageView>(R.id.write_setting_image)
                writeSettingAllow.setImageResource(R.drawable.ic_check_primary_48dp)
            }

            allGranted = allGranted and Settings.System.canWrite(this@PermissionSetup)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notification = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val notificationSetting = findViewById<CardView>(R.id.notification_setting_view)
            notificationSetting.setOnClickListener {
                if (!notification.isNotificationPolicyAccessGranted) {
                    val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else
                    Toast.makeText(this, "permission granted successfully", Toast.LENGTH_LONG).show()


            }
            if (notification.isNotificationPolicyAccessGranted) {
                val notificationImage = findViewById<ImageView>(R.id.notification_setting_image)
                notificationImage.setImageResource(R.drawable.ic_check_primary_48dp)
            }
            // DND access counts only when a SIM slot exists, the same rule as the gates; without
            // one the row is hidden at the end of onResume.
            allGranted = allGranted and (notification.isNotificationPolicyAccessGranted or !utilities.isSimSlotAvailable())
        }

        // From API 26 install permission is per app, via canRequestPackageInstalls; the row is
        // made visible here and hidden on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("I am Working ", "******** ${Build.VERSION.SDK_INT}")
            val unknownResource = findViewById<CardView>(R.id.unknownResource_setting_view)
            unknownResource.visibility = View.VISIBLE
            if (packageManager.canRequestPackageInstalls()) {
                val unknownImage = findViewById<ImageView>(R.id.unknownResource_icon)
                unknownImage.setImageResource(R.drawable.ic_check_primary_48dp)
            } else {
                val unknownImage = findViewById<ImageView>(R.id.unknownResource_icon)
                unknownImage.setImageResource(R.drawable.ic_permission_action_primary_48dp)
            }
            allGranted = allGranted and packageManager.canRequestPackageInstalls()
        } else {
            val unknownResource = findViewById<CardView>(R.id.unknownResource_setting_view)
            unknownResource.visibility = View.GONE
            // Below API 26 the global INSTALL_NON_MARKET_APPS setting is read, where 1 counts as
            // enabled; this branch leaves allGranted unchanged.
            val permission_value = Settings.Secure.getInt(this@PermissionSetup.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS)
            val requestPermission = permission_value == 1
            unknownResource.setOnClickListener {
                if (!requestPermission) {
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
            }
            if (permission_value == 1) {
                val unknownImage = findViewById<ImageView>(R.id.unknownResource_icon)
                unknownImage.setImageResource(R.drawable.ic_check_primary_48dp)
            }
        }

        // unknownResource_setting_view
        val unknownResource = findViewById<CardView>(R.id.unknownResource_setting_view)

        // setOnClickListener replaces any listener set earlier in this pass, so this handler is
        // the one that runs. It picks the per-app page on API 26+ and the security settings page
        // below that.
        unknownResource.setOnClickListener {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!packageManager.canRequestPackageInstalls()) {
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "permission granted successfully", Toast.LENGTH_LONG).show()

                }
            } else {
                val permission_value = Settings.Secure.getInt(this@PermissionSetup.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS)
                val requestPermission = permission_value == 1

                if (requestPermission) {
                    Toast.makeText(this, "permission granted successfully", Toast.LENGTH_LONG).show()

                } else if (!requestPermission) {
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }


            }
        }

        // Both branches set the button text to proceed; only the message differs between granted
        // and missing.
        if (allGranted) {
            WriteLog.writeGeneralLog(this@PermissionSetup, "All Permission Granted")
            val message = findViewById<TextView>(R.id.permission_message)
            message.text = resources.getString(R.string.permission_granted)
            val button = findViewById<Button>(R.id.permission_click)
            button.text = resources.getString(R.string.proceed)
        } else {
            val message = findViewById<TextView>(R.id.permission_message)
            message.text = resources.getString(R.string.permission_message)
            val button = findViewById<Button>(R.id.permission_click)
            button.text = resources.getString(R.string.proceed)
        }
        val permissionClickButton = findViewById<Button>(R.id.permission_click)
        permissionClickButton.setOnClickListener(permissionClickListenre)

        // Called after the screen is updated, so a fully granted device moves on without a tap;
        // checkKioskSetup may finish this activity before the lines below run.
        checkAllPermissions()

        // DND access is only required when a SIM slot is present. checkAllPermissions and the button
        // handler skip it otherwise, so the row is hidden to match.
        if (!utilities.isSimSlotAvailable()) {
            val line = findViewById<LinearLayout>(R.id.dndPermissionLayout)
            line.visibility = View.GONE
        }

    }

    /**
     * Silent form of the proceed button check: on success it stores the permission flags and calls
     * checkKioskSetup, and on failure it does nothing. On API 26+ it needs overlay, usage access,
     * write settings, DND when a SIM slot exists, per-app install permission and admin.
     */
    fun checkAllPermissions() {
        val notification = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val utilities = Utilities(this@PermissionSetup)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = defaultSharedPreferences.edit()
        val policyManager = PolicyManager(this)
        val administratorAdmin = policyManager.isAdminActive
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val isAllowed = notification.isNotificationPolicyAccessGranted
            // With no SIM slot dnd is forced to true, so DND access never blocks such devices.
            val dnd = if (Utilities(this@PermissionSetup).isSimSlotAvailable()) {
                isAllowed
            } else
                true

            val hasAllPermission = Settings.System.canWrite(this@PermissionSetup)
            val isDrawAllowed = isOverlayAllowed()
            val isUsagePermissionAllow = utilities.appUsagePermission()
            val unknownPermission = packageManager.canRequestPackageInstalls()
            if (isDrawAllowed && !isUsagePermissionAllow && hasAllPermission && dnd && unknownPermission && administratorAdmin) {
                // Both putBoolean calls go through one editor, so the apply on the next line
                // commits both flags together.
                editor.putBoolean(CommonGlobalVar.DRAW_OVER_OTHER_PERMISSION, true)
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)
            }
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val hasAllPermission = Settings.System.canWrite(this@PermissionSetup)
            val isDrawAllowed = isOverlayAllowed()
            val isUsagePermissionAllow = utilities.appUsagePermission()
            val permission_value = Settings.Secure.getInt(this@PermissionSetup.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS)
            val requestPermission = permission_value == 1
            // On API 23 to 25, this check also requires INSTALL_NON_MARKET_APPS to be 1, and DND
            // access when a SIM slot exists.
            if (isDrawAllowed && !isUsagePermissionAllow && hasAllPermission && administratorAdmin && requestPermission && (notification.isNotificationPolicyAccessGranted || !utilities.isSimSlotAvailable())) {
                editor.putBoolean(CommonGlobalVar.DRAW_OVER_OTHER_PERMISSION, true)
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)
            }
        } else {
            // Below API 23, app usage access and device admin are the conditions checked here.
            val isUsagePermissionAllow = utilities.appUsagePermission()
            if (!isUsagePermissionAllow && administratorAdmin) {
                // Below API 23 only the usage flag is stored, since overlay is not checked on
                // these versions.
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)
            }
        }
    }

    /**
     * Delegates to Utilities.detectWindowOverlay; a fresh Utilities is built per call, as
     * everywhere else in this activity.
     */
    private fun isOverlayAllowed(): Boolean {
        val utilities = Utilities(this@PermissionSetup)
        return utilities.detectWindowOverlay()
    }

    /**
     * Switches components on, records in CLEAR_DEFAULT_HOME whether the default home has to be
     * cleared, and opens the next screen. Every branch that starts an activity also finishes this
     * one.
     */
    private fun checkKioskSetup(defaultPref: SharedPreferences) {
        val utilities = Utilities(this@PermissionSetup)
        try {
            // Exceptions are printed and ignored, so the navigation below still happens even if
            // the component change fails.
            CommonGlobalVar().changeComponentState(true, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When defaultHome returns the string android, the flag is stored as false and
        // LauncherSetup is opened.
        if ((utilities.defaultHome()).equals("android")) {
            defaultPref.edit().putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false).apply()
            val eScanLauncherIntent = Intent(applicationContext, LauncherSetup::class.java)
            startActivity(eScanLauncherIntent)
            finish()
        } else {
            defaultPref.edit().putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, true).apply()

            /* Check if default launcher is set to eScanLauncher*/
            val checkKioskSet = utilities.defaultLauncher()
            if (!checkKioskSet) {
                // apply updates the in-memory preferences at once, so this reads the true written
                // above; ClearDefaultHome therefore opens whenever defaultLauncher is false.
                val clearHome = defaultPref.getBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false)
                if (clearHome) {
                    val intent = Intent(applicationContext, ClearDefaultHome::class.java)
                    startActivity(intent)
                    finish()
                }
            } else
            {
                // defaultLauncher returned true, so the kiosk launcher activity is opened
                // directly.
                WriteLog.writeGeneralLog(this@PermissionSetup, "Launched Home Activity ")
                val intent = Intent(this@PermissionSetup, eScanKioskLauncher::class.java)
                startActivity(intent)
                finish()
            }
        }
    }


    /**
     * Loads R.anim.shake and plays it on the given view; any exception from loading or starting it
     * is printed and swallowed.
     */
    private fun startShakeAnimation(view: View) {
        try {
            val shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake)
            view.startAnimation(shakeAnimation)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handler for the proceed button. It runs the same checks as checkAllPermissions. If one fails,
     * it shows a toast for the first missing permission in this order: overlay, usage, write
     * settings, DND, unknown sources, admin.
     */
    private val permissionClickListenre = View.OnClickListener {
        // Inside this SAM lambda, this refers to the activity, so the Toasts, Utilities and
        // PolicyManager all get the activity as context.
        val notification = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val utilities = Utilities(this@PermissionSetup)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = defaultSharedPreferences.edit()
        val policyManager = PolicyManager(this)
        val administratorPermission = policyManager.isAdminActive
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val isAllowed = notification.isNotificationPolicyAccessGranted
            val hasWriteSettingPermission = Settings.System.canWrite(this@PermissionSetup)
            val isDrawAllowed = isOverlayAllowed()
            val isUsagePermissionAllow = utilities.appUsagePermission()
            val unknownPermission = packageManager.canRequestPackageInstalls()
            // DND is required only when a SIM slot is present, the same rule checkAllPermissions
            // uses.
            if (isDrawAllowed && !isUsagePermissionAllow && (hasWriteSettingPermission) && (isAllowed or !utilities.isSimSlotAvailable()) && unknownPermission && administratorPermission) {
                editor.putBoolean(CommonGlobalVar.DRAW_OVER_OTHER_PERMISSION, true)
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)
            } else {
                // Logs overlay, usage-missing, DND, write-settings and install values in that
                // order; admin and SIM slot are not logged.
                Log.e("Permission Status ", "$isDrawAllowed  $isUsagePermissionAllow  $isAllowed  $hasWriteSettingPermission  $unknownPermission " + "")
                // The combined message appears only when all five checks shown fail together;
                // admin is not part of it. Otherwise the first failing check decides. Example:
                // overlay granted, usage missing, the rest granted gives Need app usage
                // permission.
                if (!isDrawAllowed && isUsagePermissionAllow && !hasWriteSettingPermission && !isAllowed && !unknownPermission) {
                    Log.v(TAG, "need all permission")
                    Toast.makeText(this, "Need all permission", Toast.LENGTH_LONG).show()
                } else if (!isDrawAllowed) {
                    Log.v(TAG, "Need draw over other app permission")
                    Toast.makeText(this, "Need draw over other app permission", Toast.LENGTH_LONG).show()

                } else if (isUsagePermissionAllow) {
                    Log.v(TAG, "need app usage permission")
                    Toast.makeText(this, "Need app usage permission", Toast.LENGTH_LONG).show()

                } else if (!hasWriteSettingPermission) {
                    Toast.makeText(this, "Need Write Setting permission", Toast.LENGTH_LONG).show()
                } else if (utilities.isSimSlotAvailable() && !isAllowed) {
                    Toast.makeText(this, "Need DND Setting enabled", Toast.LENGTH_LONG).show()
                } else if (!unknownPermission) {
                    Toast.makeText(this, "Need  unknown app source enabled", Toast.LENGTH_LONG).show()

                } else if (!administratorPermission) {
                    Toast.makeText(this, "Need  device admin permission required", Toast.LENGTH_LONG).show()

                }
            }
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val hasAllPermission = Settings.System.canWrite(this@PermissionSetup)
            val isDrawAllowed = isOverlayAllowed()
            val isUsagePermissionAllow = utilities.appUsagePermission()
            // Unlike checkAllPermissions, this check does not look at INSTALL_NON_MARKET_APPS on API
            // 23 to 25.
            if (isDrawAllowed && !isUsagePermissionAllow && hasAllPermission && administratorPermission && (notification.isNotificationPolicyAccessGranted || !utilities.isSimSlotAvailable())) {
                editor.putBoolean(CommonGlobalVar.DRAW_OVER_OTHER_PERMISSION, true)
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)

            } else {
                // On API 23 to 25 the combined message needs only overlay and usage access both
                // missing; otherwise the chain reports the first failing check.
                if (!isDrawAllowed && isUsagePermissionAllow) {
                    Log.v(TAG, "need all permission")
                    Toast.makeText(this, "need all permission", Toast.LENGTH_LONG).show()
                } else if (!isDrawAllowed) {
                    Log.v(TAG, "need draw over other app permission")
                    Toast.makeText(this, "need draw over other app permission", Toast.LENGTH_LONG).show()

                } else if (isUsagePermissionAllow) {
                    Log.v(TAG, "need app usage permission")
                    Toast.makeText(this, "need app usage permission", Toast.LENGTH_LONG).show()

                } else if (!hasAllPermission) {
                    Toast.makeText(this, "Need Write Setting permission", Toast.LENGTH_LONG).show()
                } else if (utilities.isSimSlotAvailable() && !notification.isNotificationPolicyAccessGranted) {
                    Toast.makeText(this, "Need DND Setting enabled", Toast.LENGTH_LONG).show()
                } else if (!administratorPermission) {
                    Toast.makeText(this, "Need  admin mode enabled", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Below API 23 usage access and device admin decide. True here means usage access is
            // still missing.
            val isUsagePermissionAllow = utilities.appUsagePermission()
            // Usage access is checked before admin, so with both missing only the usage message is
            // shown.
            if (isUsagePermissionAllow) {
                Log.v(TAG, "need app usage permission")
                Toast.makeText(this, "need app usage permission", Toast.LENGTH_LONG).show()
            } else if (!isUsagePermissionAllow && administratorPermission) {
                editor.putBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, true).apply()
                checkKioskSetup(defaultSharedPreferences)
            } else if (!administratorPermission) {
                Toast.makeText(this, "Need  admin mode enabled", Toast.LENGTH_LONG).show()
            }
        }

    }


    /**
     * super.onBackPressed runs first and by default finishes the activity. Then, unless
     * PREF_KIOSK_MODE is set, the components switched on in checkKioskSetup are switched off again
     * with changeComponentState(false).
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isKioskModeEnable = defaultSharedPreferences.getBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
        if (!isKioskModeEnable) {
            CommonGlobalVar().changeComponentState(false, this)
        }

    }
}
