/*
 * Holds shared preference helpers and string keys for the kiosk app, and runs as its Application
 * subclass. Each helper reads or writes the default SharedPreferences using a Context and a key
 * from the companion object, and returns a boolean, string or count. Policy values are written
 * with storeAppPolicies, compared with isPolicyChange on later syncs, and the comparison result is
 * saved with storePolicyChange. changeComponentState switches the eScanKioskLauncher activity on
 * or off in the package manager. decodePassword turns a keyed, shifted password string back into
 * plain characters.
 */
package com.syviNia.eScanLockdown.utilities

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log

import com.syviNia.eScanLockdown.controller.eScanKioskLauncher

/**
 * Class use for containing all common defined global variables*/
class CommonGlobalVar : Application() {

    private val TAG = "CommonGlobalVar"


    /**
     * Only logs. No preference or component state is set up here, so each helper reads whatever
     * was stored earlier.
     */
    override fun onCreate() {
        super.onCreate()
        Log.v(TAG, "onCreate")

    }

    /** Change the state of home activity*/
    fun changeComponentState(isEnabled: Boolean, mContext: Context) {
        try {
            // The component is changed persistently. DONT_KILL_APP keeps the running process
            // alive, so the change happens while the kiosk is in use.
            val componentName = ComponentName(mContext, eScanKioskLauncher::class.java)
            if (isEnabled) {
                mContext.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            } else {
                mContext.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Checking kiosk mode status
     */
    fun isKioskModeActive(mContext: Context): Boolean {
        // A missing key reads as false, so kiosk mode counts as off until true is stored under
        // PREF_KIOSK_MODE.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREF_KIOSK_MODE, false)
    }

    /**
     * Checking playstore status.
     */
    fun isPlaystoreEnabled(mContext: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(IS_PLAY_STORE_ENABLED, false)
    }

    /** Storing policy values */
    fun storeAppPolicies(key: String, value: String, mContext: Context): Boolean {
        var isPreferenceChanged = false
        try {
            var preferenceEditor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            preferenceEditor.putString(key, value)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. A true result only means the edit was queued, not that it reached
            // storage.
            preferenceEditor.apply()
            isPreferenceChanged = true
        } catch (exception: Exception) {
            isPreferenceChanged = false
            exception.printStackTrace()
        }
        return isPreferenceChanged
    }

    /**
     * Uses the same preference file as the String overload. A key stored here as a Boolean makes a
     * later getString on that key, such as in isPolicyChange, throw ClassCastException, and
     * isPolicyChange does not catch it.
     */
    fun storeAppPolicies(key: String, value: Boolean, mContext: Context): Boolean {
        var isPreferenceChanged = false
        try {
            var preferenceEditor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            preferenceEditor.putBoolean(key, value)
            preferenceEditor.apply()
            isPreferenceChanged = true
        } catch (exception: Exception) {
            isPreferenceChanged = false
            exception.printStackTrace()
        }
        return isPreferenceChanged
    }

    /**
     * Getting policy status and compare with policy value
     */
    fun isPolicyChange(mContext: Context, key: String, policyVal: String): Boolean {
        var isSettingChange = false
        // "UNKNOWN" is the sentinel for a value never stored. A missing, sentinel or empty value
        // gives false, so the first sync of a policy is never reported as a change.
        val mStoredValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "UNKNOWN")
        if (!mStoredValue.equals("UNKNOWN") && !mStoredValue.isNullOrEmpty()) {
            isSettingChange = !policyVal.equals(mStoredValue)
        }
        return isSettingChange
    }

    /**
     * Storing policy changed by storing the true or false events.
     */
    fun storePolicyChange(mContext: Context, key: String, value: Boolean) {
        try {
            val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            editor.putBoolean(key, value)
            editor.apply()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }


    /**
     * Decodes a password whose first two characters are the keys for the remaining characters.
     */
    fun decodePassword(passToDecode: String): String {
        var mStrFinal = ""
        // Blank or whitespace-only input returns the "UNKNOWN" sentinel before any decoding.
        if (passToDecode.trim().isEmpty()) {
            return "UNKNOWN"
        }
        var mStrTmp = ""
        if (passToDecode.length < 1) {
            return passToDecode
        } else {
            mStrTmp = passToDecode.trim()
            // Uppercasing happens before decoding, so lowercase letters fall inside the shiftable
            // range. '{' and '|' stay untouched.
            mStrTmp = mStrTmp.toUpperCase()
        }
        try {
            var charArray = mStrTmp.toCharArray()
            val charKey1 = charArray[0]
            val charKey2 = charArray[1]
            // The first character must be in A–H and the second in I–Q to count as keys. Otherwise
            // the trimmed, uppercased text is returned as is. A one-character input throws when
            // the second key is read, and the catch leaves the result empty.
            if (charKey1 >= 'A' && charKey1 <= 'H' && charKey2 >= 'I' && charKey2 <= 'Q') {
                charArray = mStrTmp.toCharArray()
                var cIndx = 2
                while (cIndx < charArray.size) {
                    var cNewChar: Char
                    val cOldChar = charArray[cIndx]
                    if (cOldChar == '{') {
                        cNewChar = '{'
                    } else if (cOldChar.toInt() == '|'.toInt()) {
                        cNewChar = ' '
                    } else if (cOldChar >= ' ' && cOldChar <= '`') {
                        // Payload characters start at index 2, so even positions use the second
                        // key and odd positions use the first.
                        val key = if (cIndx % 2 == 0) charKey2 else charKey1
                        cNewChar = (cOldChar.toInt() - key.toInt()).toChar()
                        // Char arithmetic wraps modulo 65536. For example, 'A' (65) at an even
                        // index with key 'I' (73) gives −8, which wraps to 65528. Adding 64 wraps
                        // again to 56, which is '8'. A result below '!' gets another 64, so ' '
                        // (32) with key 'Q' (81) ends as 15 + 64 = 79, which is 'O'.
                        cNewChar = (cNewChar + 64).toChar()
                        if (cNewChar < '!')
                            cNewChar = (cNewChar + 64).toChar()
                    } else {
                        // Any character outside ' '..'`' other than '{' and '|' becomes '~', so
                        // the output has the same length as the payload.
                        cNewChar = '~'
                    }
                    mStrFinal += cNewChar
                    cIndx++
                }
            } else {
                mStrFinal = mStrTmp
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return mStrFinal
    }

    fun appCount(context: Context): Int {
        var mAppCount = 0;
        // The app list is stored as one comma-separated string. "a,b,c" counts 3, while a stored
        // empty string still splits into one element and counts 1.
        val settingData = PreferenceManager.getDefaultSharedPreferences(context).getString(SET_APPLICATION_LIST, "UNKNOWN")
        if (!settingData.equals("UNKNOWN")) {
            val s = settingData.split(",")
            mAppCount = s.size
        }
        return mAppCount


    }

    companion object {

        /**
         * Companion members are shared by every caller in the process. app_data and the var fields
         * below are mutable, so writes are seen by all readers.
         */
        val app_data = StringBuffer()
        val REQUEST_CODE_HOME = 1
        var TRY_AGAIN_COUNT = 1
        /* Boolean MDM Client Install*/
        val MDM_CLIENT_INSTALLED: String = "mdmClientInstalled"
        /* Launcher Polcicy Appiled or not */
        val LAUNCHER_POLICY_APPLIED: String = "launcherPolicies"
        /* All requird app has been installed or not */
        val REQUIRED_APP_INSTALLED: String = "requiredAppInstalled"
        val CLEAR_DEFAULT_HOME: String = "clear_default_home"
        var DRAW_OVER_OTHER_PERMISSION: String = "draw_over_other"
        var APP_USAGE_STAT_PERMISSION: String = "app_usage_stat"


        /* CONTENT PROVIDER VALUES */
        val provider_name = "com.syviNia.mdm.MyProvider"
        /**
         * CONTENT_URI is built once from provider_name plus the "/eScanKiosk" path. The keys below
         * name the columns or preference entries read through it.
         */
        val POLICY_URL = "content://" + provider_name + "/eScanKiosk"
        val CONTENT_URI = Uri.parse(POLICY_URL)
        /*POLICY URI KEYS*/
        val KIOSK_ENABLED = "enable"
        val KIOSK_POLICY = "policy"
        val SET_APPLICATION_LIST = "applist"
        val ADMIN_PASSWORD = "password"
        val POLICY_CHANGED_KIOSK = "policy_changed_kiosk"
        val POLICY_CHANGED_APP_LIST = "policy_changed_app_list"
        val POLICY_CHANGED_PASSWORD = "policy_changed_password"
        val PREF_KIOSK_MODE = "pref_kiosk_mode"
        val POLICY_CHANGED_LICENSE = "policy_changed_license"


        /*eScan Client Information */
        val KEY_INSTALLATION_TIME = "itfs"
        val KEY_EXPIRY_TIME = "csfs"
        val KEY_MDM_VERSION = "version"
        val KEY_LAST_SYNC = "last_sync_date"
        val KEY_SERVER_NAME = "server_name"
        val KEY_MOBILE_NUMBER = "user_mobile_number"

        /** Basic kiosk mode policy */
        val KEY_POWER_KEY_STATUS = "power_key_status"
        val KEY_VOLUME_KEY_STATUS = "volume_key_status"
        val SINGLE_MODE_ENABLES = "singleModeEnable"

        /*License Status for Client*/
        val LICENSE_STATUS = "license_status"



        /*KEY FOR KIOSK SETTING POLICIES*/
        val KEY_SOUND = "sound"
        val KEY_BLUETOOTH = "bluetooth"
        val KEY_WIFI = "wifi"
        val KEY_BRIGHTNESS = "brightness"

        val KEY_KIOSK_SETTING = "setting"
        /**
         * KEY_POLICY holds the same string as KIOSK_POLICY, so both refer to one stored entry.
         */
        val KEY_POLICY = "policy"
        val KEY_APPSTORE = "appStore"
        val KEY_KIOSK = "kiosk"

        val ALLOW_APP = "allow_app"
        val ALLOW_SYSTEM_APP = "allow_system_app";
        val FORECE_INSTALLATION = "force_installation"


        /*CUSTOM BROADCAST*/
        val CUSTOM_BROADCAST_POLICY_CHANGE = "com.syviNia.mdm.POLICY_CHANGE"
        val CUSTOM_BROADCAST_RESCHEDULE_KIOSK = "com.syviNia.mdm.REOPEN_KIOSK"
        val CUSTOM_BROADCAST_SINGLE_MODE_KIOSK = "com.syviNia.mdm.SINGLE_MODE_KIOSK"
        /*MDM VERSION*/
        val MDM_VERSION_CODE = 17
        val IS_EULA_DONE = "is_eula_done";

        val RAW_ID = "raw_id"

        // All Policies Result Set
        val FINAL_POLICY_SET = "all_policies_set"
        /* Launcher Set Event Sent or Not */
        val KIOSK_ENABLE_EVENT_SENT = "event_sent"
        val IS_PLAY_STORE_ENABLED = "isPlayStoreEnable"
        val IS_APP_FIRST_LAUNCH = "isAPpFirstLaunch"
        val SYSTEM_CAMERA_PACKAGE = "system_camara_package"
        val SYSTEM_CAMERA_CHECKED = "system_camra_checked"
        val APP_FOR_UPDATE = "app_for_update"
        val SYSTEM_NON_LAUNCHABLE_APP = "system_non_launchable_app"


        /**
         * Kept as an Int, unlike the string keys around it.
         */
        val KIOSK_EXIT_BROADCAST = 1901;

    }
}
