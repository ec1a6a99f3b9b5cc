/*
 * Runs the locked-down home screen. On creation it checks stored preference flags and either sends
 * the user to the splash, launcher-setup or permission-setup screen, or inflates the kiosk layout,
 * marks kiosk mode on and sends a one-time enabled event. On each resume it rebuilds the app grid
 * from the stored application list and wires the navigation drawer, whose entries open dialogs,
 * send events or start the password-guarded exit. While kiosk mode is active, a 200 ms timer
 * collapses the status bar panels, a thin overlay is drawn across the top of the screen, and the
 * back and volume keys are filtered. A policy-change broadcast and a content observer feed
 * preference changes back in, and the exit paths clear the same flags that onCreate reads.
 */
package com.syviNia.eScanLockdown.controller

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppDataModel
import com.syviNia.eScanLockdown.model.AppInfo
import com.syviNia.eScanLockdown.model.KioskAdapter
import com.syviNia.eScanLockdown.model.PolicyObserver
import com.syviNia.eScanLockdown.services.CheckAppUpdateService
import com.syviNia.eScanLockdown.services.KioskService
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Events
import com.syviNia.eScanLockdown.utilities.PermissionSetup
import com.syviNia.eScanLockdown.utilities.SplashActivity
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog
import com.google.android.material.navigation.NavigationView

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray

/**
 * Activity used as the device's home screen while kiosk mode is on. Most of its behaviour is
 * driven by flags in the default SharedPreferences, which other screens and services also read and
 * write.
 */
class eScanKioskLauncher : AppCompatActivity() {
    val TAG = "eScanKioskLauncher"
    /**
     * Registered on CONTENT_URI in onCreate and unregistered in onDestroy. It stays null when
     * onCreate redirects to the splash screen, which is why onDestroy checks it before
     * unregistering.
     */
    var myObserver: PolicyObserver? = null
    /**
     * Filled from Utilities.getDensity in loadListItem. It is passed to the adapter together with
     * the icon size derived from it.
     */
    private var windowDensity = 0
    /**
     * Number of columns in the app grid. For example, 12 visible apps lay out as three rows of 5,
     * 5 and 2.
     */
    private val SPAN_COUNT = 5
    /**
     * Looked up after onCreate's try block, so the lookup runs whichever layout was set. Every use
     * goes through ?. in case the layout has no drawer.
     */
    var mDrawerLayout: DrawerLayout? = null
    /**
     * Assigned only in initNavigationView, which runs from onResume. The drawer listener reads it
     * when the drawer opens.
     */
    var mNavigationView:NavigationView? = null
    /**
     * Set in onCreateOptionsMenu from the notification item's action view. setupBadge does nothing
     * while this is still null.
     */
    var updateBadge: TextView? = null
    /**
     * Counts volume-down key events across calls to dispatchKeyEvent. It returns to 0 only when it
     * passes 10 and the exit dialog is opened.
     */
    var count: Int = 0
    /**
     * Replaced on every onStart after the previous timer is cancelled, so only one collapse task
     * runs at a time. Also cancelled in onDestroy.
     */
    private var statusBarTimer: Timer? = null
    /**
     * The top strip added to WindowManager by drawOverLayWindow. It is kept so onDestroy can
     * remove the same view.
     */
    private var overlayView: View? = null
    /**
     * Stops registerCustomReceiver from registering mBroadcastReceiver again, since onResume calls
     * it on every resume.
     */
    private var customReceiverRegistered = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // FINAL_POLICY_SET defaults to false, so a device without stored policies is handed to
            // the splash screen. changeComponentState(false, this) runs first, and this activity
            // finishes.
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val finalPolicySet = defaultSharedPreferences.getBoolean(CommonGlobalVar.FINAL_POLICY_SET, false)
            if (!finalPolicySet) {
                CommonGlobalVar().changeComponentState(false, this)
                Log.e("Testing "," ......................  ")
                val intent = Intent(this, SplashActivity::class.java)
                startActivity(intent)
                finish()
            } else {

                // A missing LICENSE_STATUS defaults to "1" and counts as licensed. Any other
                // string shows the expired layout, and the rest of onCreate still runs with that
                // layout.
                val licenseStatus = defaultSharedPreferences.getString(CommonGlobalVar.LICENSE_STATUS, "1")
                Log.v(TAG, "license_status : $licenseStatus")
                if (licenseStatus == "1") {
                    setContentView(R.layout.kiosk_layout)
                } else {
                    setContentView(R.layout.license_expired_layout)
                }
                val utilities = Utilities(this)
                val isDefaultHome = utilities.defaultLauncher()
                Log.v(TAG, "isDefaultHome : $isDefaultHome")
                // Before Lollipop no usage-stat permission is checked. If defaultHome() reports
                // "android", LauncherSetup opens directly. If this app is not the default home,
                // component state is switched off first and then LauncherSetup opens. Only when
                // this app is already the default home is kiosk mode recorded.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val currentDefault = utilities.defaultHome()
                    Log.v(TAG, "currentDefault : $currentDefault")
                    if (currentDefault == "android") {
                        val launcher = Intent(this, LauncherSetup::class.java)
                        startActivity(launcher)
                        finish()
                    } else if (!isDefaultHome) {
                        CommonGlobalVar().changeComponentState(false, this)
                        val intent = Intent(this, LauncherSetup::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        defaultSharedPreferences.edit().putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, true).apply()
                        try {
                            Log.v(TAG, "kiosk enabled event")
                            // KIOSK_ENABLE_EVENT_SENT makes the enabled event one-time. It is
                            // cleared again only by the teardown in onResume and by a successful
                            // exit in exitFunction.
                            val enableEventSent = defaultSharedPreferences.getBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, false)
                            if (!enableEventSent) {

                                Events(this@eScanKioskLauncher).sendEvent(Events.KIOSK_ENABLED_EVENT)
                                defaultSharedPreferences.edit().putBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, true).apply()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // From Marshmallow on, both stored permission flags are required. `or` on
                    // Booleans evaluates both sides, and either flag being false opens
                    // PermissionSetup and finishes this activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val drawOverOtherPermission = defaultSharedPreferences.getBoolean(CommonGlobalVar.DRAW_OVER_OTHER_PERMISSION, false)
                        val usageStatPermission = defaultSharedPreferences.getBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, false)
                        if (!drawOverOtherPermission or !usageStatPermission) {
                            val permissionSetup = Intent(this, PermissionSetup::class.java)
                            startActivity(permissionSetup)
                            finish()
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        val usageStatPermission = defaultSharedPreferences.getBoolean(CommonGlobalVar.APP_USAGE_STAT_PERMISSION, false)
                        if (!usageStatPermission) {
                            val permissionSetup = Intent(this, PermissionSetup::class.java)
                            startActivity(permissionSetup)
                            finish()
                        }
                    }

                    // The isFinishing checks keep this activity from starting LauncherSetup, or
                    // marking kiosk mode, after a permission screen has already been started
                    // above.
                    if (!isDefaultHome && !isFinishing) {
                        val intent = Intent(this, LauncherSetup::class.java)
                        startActivity(intent)
                        finish()
                    } else if (!isFinishing) {
                        defaultSharedPreferences.edit().putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, true).apply()
                        try {
                            Log.v(TAG, "kiosk enabled event")
                            val enableEventSent = defaultSharedPreferences.getBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, false)
                            if (!enableEventSent) {
                                Events(this@eScanKioskLauncher).sendEvent(Events.KIOSK_ENABLED_EVENT)
                                defaultSharedPreferences.edit().putBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, true).apply()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Registered with notifyForDescendants set to true, so changes to any URI under
                // CONTENT_URI also reach the observer.
                myObserver = PolicyObserver(this, null)
                contentResolver.registerContentObserver(CommonGlobalVar.CONTENT_URI, true, myObserver!!)
                setupToolBar()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Hides the status and navigation bars. With IMMERSIVE_STICKY, a swipe shows
                    // them only briefly before they hide again.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
                // Adds the top overlay strip. Removing it is left to onDestroy through
                // overlayView.
                drawOverLayWindow()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Written on every onCreate, including the path that redirected to the splash screen.
        WriteLog.writeGeneralLog(this@eScanKioskLauncher,"Kiosk Started ")
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener{
            override fun onDrawerClosed(drawerView: View) {

            }
            override fun onDrawerStateChanged(newState: Int) {

            }
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }
            // Only the opened callback does work. It recolours two drawer items so that features
            // the stored policy disables look greyed out.
            override fun onDrawerOpened(drawerView: View) {
                Log.e("opened ","***********************")
                val menuSetting = mNavigationView?.menu?.findItem(R.id.nav_setting)
                val prefs = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
                // Settings turns grey only when bluetooth, wifi, sound and brightness are all "0"
                // (ignoring case). A missing key defaults to "1", which counts as enabled. For
                // example, wifi "1" with the other three "0" gives dark grey.
                if (prefs.getString(CommonGlobalVar.KEY_BLUETOOTH, "1").equals("0", true) and
                        prefs.getString(CommonGlobalVar.KEY_WIFI, "1").equals("0", true) and
                        prefs.getString(CommonGlobalVar.KEY_SOUND, "1").equals("0", true) and
                        prefs.getString(CommonGlobalVar.KEY_BRIGHTNESS, "1").equals("0", true)) {
                    val str = SpannableString(menuSetting?.title)
                    str.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@eScanKioskLauncher, R.color.grey)), 0, str.length, 0)
                    menuSetting?.title = str
                } else {
                    val str = SpannableString(menuSetting?.title)
                    str.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@eScanKioskLauncher, R.color.dark_grey)), 0, str.length, 0)
                    menuSetting?.title = str
                }

                val notifications = mNavigationView?.menu?.findItem(R.id.nav_application_control)
                // KEY_APPSTORE holds a JSON array and defaults to "[]". An empty array greys the
                // application-control item, matching the toast shown when that item is tapped.
                val appStore = JSONArray(prefs.getString(CommonGlobalVar.KEY_APPSTORE, "[]"))

                if (appStore.length() == 0) {
                    val str = SpannableString(notifications?.title)
                    str.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@eScanKioskLauncher, R.color.grey)), 0, str.length, 0)
                    notifications?.title = str
                } else {
                    val str = SpannableString(notifications?.title)
                    str.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@eScanKioskLauncher, R.color.dark_grey)), 0, str.length, 0)
                    notifications?.title = str
                }
            }

        })

        // IS_APP_FIRST_LAUNCH is stored true here and set to false when exitFunction shows the
        // password dialog.
        CommonGlobalVar().storeAppPolicies(CommonGlobalVar.IS_APP_FIRST_LAUNCH,true,this)

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
        // retriveSystemCameraApp runs on each creation while SYSTEM_CAMERA_CHECKED is still false.
        val isSystemCameraChecked = defaultSharedPreferences.getBoolean(CommonGlobalVar.SYSTEM_CAMERA_CHECKED,false)
        if (!isSystemCameraChecked){
            val utilities = Utilities(this)
            utilities.retriveSystemCameraApp()
        }

        // Local broadcasts named "custom-event-name" refresh the update badge through
        // localReceiver. The matching unregister on LocalBroadcastManager is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, IntentFilter("custom-event-name"))

        // Starts the update-check service now and schedules later checks. onDestroy calls
        // cancelAppUpdate on a fresh Utilities.
        startService(Intent(this@eScanKioskLauncher,CheckAppUpdateService::class.java))
        val utilities = Utilities(this)
        utilities.scheduleUpdateCheck()
    }

    /**
     * Reacts to any broadcast on its filter by refreshing the badge. The intent's extras are not
     * read.
     */
    val localReceiver : BroadcastReceiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            setupBadge()
        }

    }

    /**
     * The notification item uses a custom action view. Taps on it reach the click listener set
     * below, and the badge TextView inside it is kept in updateBadge.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu,menu)
        val menuItem = menu?.findItem(R.id.notification)
        val actionView = MenuItemCompat.getActionView(menuItem)

        updateBadge = actionView.findViewById(R.id.cart_badge)

        actionView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
                // APP_FOR_UPDATE is a comma-separated list. If it is blank or missing, a toast
                // appears instead of the update dialog.
                val appList = prefs.getString(CommonGlobalVar.APP_FOR_UPDATE,"")

                if(appList.trim().isNotEmpty()){
                    val dialog = AppUpdateFragment(this@eScanKioskLauncher)
                    // The fullscreen flag is set on the dialog's window before show(), like the
                    // other dialogs this activity opens.
                    dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    dialog.show()
                }else{
                    Toast.makeText(this@eScanKioskLauncher,"No notifications",Toast.LENGTH_SHORT).show()
                }
            }

        })

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onPause() {
        super.onPause()
        Log.e(TAG,"Activity Paused ")
    }

    /**
     * Reads APP_FOR_UPDATE and shows the number of comma-separated entries on the badge. For
     * example, "a,b,c" splits into 3 parts, so the badge reads " 3" and is made visible.
     */
    private fun setupBadge() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val appList = prefs.getString(CommonGlobalVar.APP_FOR_UPDATE,"")

        if(updateBadge != null){
            // Visibility is written only when it differs from the current value.
            if (appList.trim().isEmpty()) {
                if (updateBadge?.visibility != View.GONE) {
                    updateBadge?.visibility = View.GONE
                }
            } else {
                val list = appList.split(",")
                updateBadge?.text = " ${list.size}"
                if (list.size > 0) {
                    if (updateBadge?.visibility != View.VISIBLE) {
                        updateBadge?.visibility = View.VISIBLE
                    }
                } else {
                    updateBadge?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * While kiosk mode is active, each resume rebuilds the grid and drawer listener and makes sure
     * the receiver is registered. Otherwise it tears kiosk mode down and ends the process.
     */
    override fun onResume() {
        super.onResume()
        Log.e(TAG,"onResume")

        val commonGlobalVar = CommonGlobalVar()
        // The default "UNKNOWN" is not empty, so a missing list still goes to loadAppData, which
        // then loads nothing. Only a stored empty string reaches the mismatch message.
        val appData = PreferenceManager.getDefaultSharedPreferences(this).getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")
        Log.v(TAG, "appData : $appData")
        if (commonGlobalVar.isKioskModeActive(this)) {

            if (appData.isNotEmpty()) {

                loadAppData()
                initNavigationView()
                try {
                    registerCustomReceiver()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Log.v(TAG, "nothing in app data null")
                val error = findViewById<TextView>(R.id.textView_exitMessage)
                error.text = "app Policy mismatch"
            }
        } else {
            Log.v(TAG, "kiosk not active finish")
            // Clearing this package's preferred activities removes it as the default home. The
            // four flags reset here are the ones onCreate and exitFunction also manage, so the
            // next launch begins from the splash screen.
            packageManager.clearPackagePreferredActivities(packageName)
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false)
            editor.putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
            editor.putBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, false)
            editor.putBoolean(CommonGlobalVar.FINAL_POLICY_SET, false)
            editor.apply()

            commonGlobalVar.changeComponentState(false, this)
            // The home intent hands the screen to another launcher before this activity finishes
            // and System.exit(0) ends the process.
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            startActivity(homeIntent)


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finish()
            } else {
                finishAndRemoveTask()
            }
            System.exit(0)

        }
        // More than one configured app clears SINGLE_MODE_ENABLES. With 0 or 1 app, the flag is
        // left as it is.
        val appCount = commonGlobalVar.appCount(this)
        if (appCount > 1) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES, false).apply()

        }
    }

    /**
     * Each time the activity leaves the foreground with PREF_KIOSK_MODE set, KioskService is
     * started again.
     */
    override fun onStop() {
        super.onStop()
        try {
            Log.v(TAG, "onStop")
            val kioskmodeActive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
            if (kioskmodeActive) {
                startKioskService()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The update schedule and the local receiver are released before super.onDestroy(). The
     * remaining steps run in order inside one try, so an exception skips the steps after it.
     */
    override fun onDestroy()
    {
        val utilities = Utilities(this@eScanKioskLauncher)
        utilities.cancelAppUpdate()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver)
        super.onDestroy()
        try {
            Log.v(TAG, "onDestroy")
            if (myObserver != null) {
                contentResolver.unregisterContentObserver(myObserver!!)
            }
            statusBarTimer?.cancel()
            // Removed through the same application-context WindowManager that added it in
            // drawOverLayWindow.
            overlayView?.let { (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
            unregisterCustomReceiver()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Every options item opens the drawer, including the menu icon set as the home-as-up
     * indicator. The notification id also shows a toast.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        mDrawerLayout?.openDrawer(GravityCompat.START)
        if(item?.itemId == R.id.notification){
            checkforNotification()
        }
        return true
    }

    fun checkforNotification(){
        Toast.makeText(this@eScanKioskLauncher,"Button is Clicked ",Toast.LENGTH_SHORT).show()
    }

    /**
     * The old timer is cancelled before a new one is stored, so repeated start and stop cycles do
     * not stack collapse tasks.
     */
    override fun onStart() {
        super.onStart()
        Log.e("Activity Start "," ********************* ")
        statusBarTimer?.cancel()
        val timer = Timer()
        statusBarTimer = timer
        val kioskModeActive = CommonGlobalVar().isKioskModeActive(this)
        if(kioskModeActive) {
            startKioskService()
            // Keeps collapsing the status bar panels while kiosk mode is active
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // StatusBarManager is reached by reflection on the "statusbar" system service.
                    // The method is named collapse up to Jelly Bean and collapsePanels on later
                    // versions.
                    val service = applicationContext.getSystemService("statusbar")
                    val statusbarManager = Class.forName("android.app.StatusBarManager")
                    try {

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            val method = statusbarManager.getMethod("collapse")
                            method.isAccessible = true
                            method.invoke(service)
                        } else {
                            val method = statusbarManager.getMethod("collapsePanels")
                            method.isAccessible = true
                            method.invoke(service)
                        }
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    }
                }
            }, 0, 200)
        }else{
            Log.v(TAG, "service cancel")
            // With kiosk mode off, the new timer is cancelled unused. statusBarTimer still points
            // to it, so the next onStart's cancel does nothing.
            timer.cancel()
        }
    }

    /**
     * On loss of focus while kiosk mode is active and KEY_POWER_KEY_STATUS is "0",
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast. That broadcast asks the system to close windows
     * such as the power menu or notification shade that took focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        try {
            Log.v(TAG, "onWindowFocusChanged : $hasFocus")
            val kioskModeActive = CommonGlobalVar().isKioskModeActive(this)
            if (!hasFocus && kioskModeActive) {
                try {
                    val keyStatus = PreferenceManager.getDefaultSharedPreferences(this).getString(CommonGlobalVar.KEY_POWER_KEY_STATUS, "1")
                    if (keyStatus == "0") {
                        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                Log.v(TAG, "service cancel")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the admin password dialog. Only a correct password ends kiosk mode. Cancel just
     * dismisses the dialog, and IS_APP_FIRST_LAUNCH is set to false as soon as the dialog is
     * built.
     */
    fun exitFunction() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        val inf = LayoutInflater.from(this)
        val vi_password = inf.inflate(R.layout.deviceadmin_layout, null)
        builder.setView(vi_password)
        val exit_popup = builder.create()
        exit_popup.show()
        val editText_pwd = vi_password.findViewById<EditText>(R.id.editText_pwd)
        val textView_error = vi_password.findViewById<TextView>(R.id.textView_error)
        val bOk = vi_password.findViewById<Button>(R.id.bOk)
        bOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val admin_pass = editText_pwd.text.toString()
                // Blank or whitespace-only input shows the please-enter message. If ADMIN_PASSWORD
                // is missing it reads as "UNKNOWN", and a non-blank entry then does nothing.
                if (admin_pass.trim().isNotEmpty()) {
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
                    val originPassword = preferences.getString(CommonGlobalVar.ADMIN_PASSWORD, "UNKNOWN")
                    if (originPassword != "UNKNOWN") {
                        val commonGlobalVar = CommonGlobalVar()
                        // The stored value goes through decodePassword and is compared with the
                        // trimmed input.
                        val pass = commonGlobalVar.decodePassword(originPassword!!)
                        if (admin_pass.trim() == pass) {
                            try {
                                val events = Events(this@eScanKioskLauncher)
                                events.sendEvent(Events.KIOSK_PASSWORD_USED_EVENT)
                                // The password-used event is sent first, and the disable event
                                // follows after a 500 ms pause on the calling thread.
                                Thread.sleep(500)
                                events.sendEvent(Events.KIOSK_DISABLE_EVENT)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            exit_popup.dismiss()

                            // commit() writes synchronously, so the cleared flags are saved before
                            // System.exit(0) stops the process. apply() would only queue the
                            // write.
                            preferences.edit().putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false).putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
                                    .putBoolean(CommonGlobalVar.KIOSK_ENABLE_EVENT_SENT, false).putBoolean(CommonGlobalVar.FINAL_POLICY_SET, false).commit()
                            commonGlobalVar.changeComponentState(false, this@eScanKioskLauncher)

                            finish()
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                finish()
                            } else {
                                finishAndRemoveTask()
                            }
                            System.exit(0)

                        } else {
                            // A wrong password shows the error text and empties the field while
                            // the dialog stays open.
                            textView_error.visibility = View.VISIBLE
                            textView_error.text = this@eScanKioskLauncher.resources.getString(R.string.password_error)
                            editText_pwd.text.clear()
                        }
                    }
                } else {

                    textView_error.visibility = View.VISIBLE
                    textView_error.text = this@eScanKioskLauncher.resources.getString(R.string.please_enter_password)
                    editText_pwd.text.clear()
                }
            }
        })
        val bCancel = vi_password.findViewById<Button>(R.id.bCancel)
        bCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                exit_popup.dismiss()
            }
        })
        CommonGlobalVar().storeAppPolicies(CommonGlobalVar.IS_APP_FIRST_LAUNCH,false,this)
    }

    override fun onBackPressed() {
        // Back key is ignored in kiosk mode
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Both volume keys are passed on only when KEY_VOLUME_KEY_STATUS is "1"; otherwise they
        // are consumed by returning true. count grows with every volume-down key event, and each
        // press sends both a down and an up event. The dialog therefore opens on the 11th event,
        // which is the down event of the sixth press.
        return if (event?.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


            val keyStatus = PreferenceManager.getDefaultSharedPreferences(this).getString(CommonGlobalVar.KEY_VOLUME_KEY_STATUS, "1")

            // More than ten volume-down presses open the exit password dialog
            count++
            Log.e("Button Pressed "," ***********  $count")
            if(count>10){
                Toast.makeText(this@eScanKioskLauncher,"Block Screen  ",Toast.LENGTH_LONG).show()
                count=0
                // count is reset before the dialog appears, so another 11 events are needed to
                // open it again.
                exitFunction()
            }
            if (keyStatus=="1"){
                super.dispatchKeyEvent(event)
            }else{
                true
            }
        } else if (event?.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            val keyStatus = PreferenceManager.getDefaultSharedPreferences(this).getString(CommonGlobalVar.KEY_VOLUME_KEY_STATUS, "1")
            if (keyStatus=="1"){
                super.dispatchKeyEvent(event)
            }else{
                true
            }
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * Handles the policy-change action by checking three preference flags. The screen on/off and
     * single-mode branches only log.
     */
    val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == CommonGlobalVar.CUSTOM_BROADCAST_POLICY_CHANGE) {
                WriteLog.writeGeneralLog(this@eScanKioskLauncher,"KIOSK POLICY Updated ")
                try {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor: SharedPreferences.Editor = prefs.edit()
                    // POLICY_CHANGED_KIOSK ends kiosk mode. It drops the default-home preference,
                    // resets the flags, reports the policy as applied, calls
                    // changeComponentState(false) and opens the home screen.
                    val onPolicyChange = prefs.getBoolean(CommonGlobalVar.POLICY_CHANGED_KIOSK, false)
                    if (onPolicyChange) {
                        try {
                            context?.packageManager?.clearPackagePreferredActivities(context.packageName)
                            editor.putBoolean(CommonGlobalVar.POLICY_CHANGED_KIOSK, false)
                            editor.putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false)
                            editor.putBoolean(CommonGlobalVar.PREF_KIOSK_MODE, false)
                            editor.apply()
                            policyApplied(this@eScanKioskLauncher)
                            val commonGlobalVar = CommonGlobalVar()
                            commonGlobalVar.changeComponentState(false, this@eScanKioskLauncher)
                            val homeIntent = Intent(Intent.ACTION_MAIN)
                            homeIntent.addCategory(Intent.CATEGORY_HOME)
                            context?.startActivity(homeIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // POLICY_CHANGED_APP_LIST clears its flag and starts this activity again. The
                    // following onResume then reloads the grid from SET_APPLICATION_LIST.
                    val onPolicyChangeAppList = prefs.getBoolean(CommonGlobalVar.POLICY_CHANGED_APP_LIST, false)
                    if (onPolicyChangeAppList) {
                        Log.e(TAG,"POLICY_CHANGED_APP_LIST")
                        editor.putBoolean(CommonGlobalVar.POLICY_CHANGED_APP_LIST, false)
                        editor.apply()
                        policyApplied(this@eScanKioskLauncher)
                        WriteLog.writeGeneralLog(context,"Launch Home Screen ")
                        val startActivty = Intent(context, eScanKioskLauncher::class.java)
                        startActivty.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context?.startActivity(startActivty)
                        WriteLog.writeGeneralLog(this@eScanKioskLauncher,"Launched Home Activity ")
                    }
                    // A password change is only reported as applied. The new value is read from
                    // preferences the next time exitFunction checks it.
                    val policyChangePass = prefs.getBoolean(CommonGlobalVar.POLICY_CHANGED_PASSWORD, false)
                    if (policyChangePass) {
                        policyApplied(this@eScanKioskLauncher)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // KioskService is started after every policy-change broadcast, even when none of
                // the three flags was set.
                startKioskService()
            } else if (action == Intent.ACTION_SCREEN_ON) {
                Log.v(TAG, "screen on...")
            } else if (action == Intent.ACTION_SCREEN_OFF) {

                Log.v(TAG, "screen of....")
            }else if(action == CommonGlobalVar.CUSTOM_BROADCAST_SINGLE_MODE_KIOSK){
                Log.e("Single Mode Broadcast ","Single Mode BroadCast Received ")
            }
        }
    }

    /**
     * Calling startService on a running service delivers another start command rather than
     * creating a second instance. This is why onStart, onStop and the receiver can all call it.
     */
    fun startKioskService(){
        val launcherService = Intent(this, KioskService::class.java)
        startService(launcherService)
    }

    /**
     * On Oreo and later the filter gets the policy-change action. Below Oreo the filter is
     * registered without any action.
     */
    private fun registerCustomReceiver() {
        if (customReceiverRegistered) return
        val intentFilter = IntentFilter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentFilter.addAction(CommonGlobalVar.CUSTOM_BROADCAST_POLICY_CHANGE)
        }
        registerReceiver(mBroadcastReceiver, intentFilter)
        customReceiverRegistered = true

    }


    private fun unregisterCustomReceiver() {
        unregisterReceiver(mBroadcastReceiver)
        unregisterReceiver(localReceiver)
    }

    /**
     * Exceptions from sending the event are printed and swallowed, so the broadcast handler goes
     * on to its next steps.
     */
    fun policyApplied(context: Context) {
        try {
            Log.v(TAG, "Policy change and applied event")
            Events(context).sendEvent(Events.KIOSK_POLICY_APPLIED_EVENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The title is blanked and the up indicator is replaced with the menu icon. Tapping that icon
     * reaches onOptionsItemSelected, which opens the drawer.
     */
    private fun setupToolBar()
    {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbar_kiosk)
            toolbar.setTitle("")
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)
        }catch (e :Exception)
        {
            e.printStackTrace()
        }
    }


    /**
     * SET_APPLICATION_LIST is a comma-separated list of "name:packageName" entries. For example,
     * "Mail:pkg.mail,Notes:pkg.notes" yields the packages pkg.mail and pkg.notes. Only packages
     * for which checkAppStatus returns true are added to the grid, with their name and icon from
     * AppInfo.
     */
    private fun loadAppData()
    {
        try
        {
            val appDataModelArrayList = ArrayList<AppDataModel>()
            val appInfo = AppInfo(this)
            val str = PreferenceManager.getDefaultSharedPreferences(this).getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")
            val utilities = Utilities(this)
            var hidden_app_list = ""
            if (str != "UNKNOWN") {
                str?.let { val list = it.split(",")
                    if(list.isNotEmpty())
                    {
                        for(i in list.indices)
                        {
                            // Entries are stored as "name:packageName"
                            val dataList = list[i].split(":")
                            if (dataList.size < 2) continue
                            val packageName = dataList[1]
                            val shouldHideApp = utilities.checkAppStatus(packageName)
                            if(shouldHideApp) {
                                val appDataModel = AppDataModel()
                                appDataModel.name = appInfo.getAppName(packageName)
                                appDataModel.icon = appInfo.getAppIcon(packageName)
                                appDataModel.packageName = packageName
                                appDataModelArrayList.add(appDataModel)
                            }else
                            {
                                hidden_app_list += "$packageName|"
                            }
                        }
                    }
                    // An empty result is still passed to loadListItem, so the grid is replaced
                    // with an empty adapter, and the error text is shown.
                    if(!appDataModelArrayList.isEmpty())
                    {
                        val errorMessageTextView = findViewById<TextView>(R.id.tv_app_error)
                        errorMessageTextView.visibility = View.GONE
                        loadListItem(appDataModelArrayList)
                    }else
                    {
                        Log.v(TAG, "not installed found app data null non compliant app")
                        val errorMessageTextView = findViewById<TextView>(R.id.tv_app_error)
                        loadListItem(appDataModelArrayList)
                        errorMessageTextView.visibility = View.VISIBLE
                    }

                }
            }

        }catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Each call installs a new five-column layout manager and adapter, so every resume rebuilds
     * the grid. The icon size comes from Utilities for the current density.
     */
    private fun loadListItem(appData: List<AppDataModel>) {
        try {
            val mRecycleView = findViewById<RecyclerView>(R.id.apps_list)
            mRecycleView.hasFixedSize()
            val utilities = Utilities(this)
            mRecycleView.layoutManager = GridLayoutManager(this, SPAN_COUNT)
            windowDensity = utilities.getDensity()
            val iconSize = utilities.getIconSize(windowDensity)
            val myAdapter = KioskAdapter(this, appData, iconSize, windowDensity)
            mRecycleView.adapter = myAdapter
        }catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * The listener is set again on every resume. Each branch closes the drawer before acting, and
     * returning true marks the tapped item as handled.
     */
    private fun initNavigationView() {
        mNavigationView = findViewById(R.id.nav_view)
        try {

            mNavigationView?.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener{
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                 when(item.itemId){
                        R.id.nav_about ->{

                            Log.v(TAG,"about us click")
                            mDrawerLayout?.closeDrawers()
                            try {
                                // The same About dialog serves the about entry with false here and
                                // the MDM-details entry with true.
                                val dialog = About(this@eScanKioskLauncher, false)
                                dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                dialog.show()
                            } catch (ignored: Exception) {
                                ignored.printStackTrace()
                            }
                        }

                        R.id.nav_sync ->{
                            Log.v(TAG,"sync mdm event")
                            try {
                                mDrawerLayout?.closeDrawers()
                                Events(this@eScanKioskLauncher).sendEvent(Events.KIOSK_SYNC_EVENT)
                            } catch (ignored: Exception) {
                                ignored.printStackTrace()
                            }
                        }
                     R.id.nav_kiosk_compliance ->{
                         mDrawerLayout?.closeDrawers()
                         try{
                             val dialog = KioskCompliance(this@eScanKioskLauncher)
                             dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                             dialog.show()

                         }catch (e: Exception){
                             e.printStackTrace()
                         }
                     }
                        R.id.nav_mdm_details ->{
                            Log.v(TAG,"mdm info")
                            mDrawerLayout?.closeDrawers()
                            try {

                                val dialog = About(this@eScanKioskLauncher,true)
                                dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                dialog.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                     R.id.nav_setting ->{

                            mDrawerLayout?.closeDrawers()
                         try {

                             // Counts how many of wifi, bluetooth, brightness and sound are "1",
                             // with missing keys counting. For example, wifi "1" and the rest "0"
                             // gives 1 and opens the settings dialog. All four "0" gives 0 and
                             // shows the disabled toast instead.
                             var count = 0
                             val prefs = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
                             if(prefs.getString(CommonGlobalVar.KEY_WIFI, "1").equals("1", true)) {
                                 count++
                             }
                             if(prefs.getString(CommonGlobalVar.KEY_BLUETOOTH, "1").equals("1", true)) {
                                 count++
                             }
                             if(prefs.getString(CommonGlobalVar.KEY_BRIGHTNESS, "1").equals("1", true)) {
                                 count++
                             }
                             if(prefs.getString(CommonGlobalVar.KEY_SOUND, "1").equals("1", true)) {
                                 count++
                             }

                             if (count != 0) {
                                 val fragment = SettingFragment(this@eScanKioskLauncher)
                                 fragment.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                 fragment.show()
                             } else {
                                 Toast.makeText(this@eScanKioskLauncher, "Control Panel disabled by admin", Toast.LENGTH_LONG).show()
                             }
                         } catch (e: Exception) {
                             e.printStackTrace()
                         }
                     }
                         R.id.nav_exit ->{
                             mDrawerLayout?.closeDrawers()
                             exitFunction()
                         }

                        R.id.nav_application_control ->{
                            mDrawerLayout?.closeDrawers()

                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@eScanKioskLauncher)
                            // The same KEY_APPSTORE rule as the drawer colouring: an empty array
                            // shows a toast, otherwise the download dialog opens.
                            val appStore = JSONArray(prefs.getString(CommonGlobalVar.KEY_APPSTORE, "[]"))
                            if (appStore.length() == 0) {

                                Toast.makeText(this@eScanKioskLauncher, "No app available in app store.", Toast.LENGTH_LONG).show()
                            } else {
                                val dialog = AppDownloadFragment(this@eScanKioskLauncher)
                                dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                dialog.show()

                            }


                        }

                        else ->{
                            Log.v(TAG,"else part")
                        }
                    }
                    return true
                }

            })
        }catch (e : Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Adds a full-width strip at the top of the screen as a separate window. Oreo and later use
     * TYPE_APPLICATION_OVERLAY and earlier versions TYPE_SYSTEM_ERROR, and both rely on the
     * draw-over permission that onCreate checks from Marshmallow on.
     */
    private fun drawOverLayWindow() {
        try {
            val mLayoutInflater = LayoutInflater.from(this)
            var mView : View? = mLayoutInflater.inflate( R.layout.defaultview_layout, null) as ConstraintLayout
            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val params = WindowManager.LayoutParams()
            try {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            params.gravity = Gravity.TOP
            // NOT_FOCUSABLE keeps key input with the activity, and NOT_TOUCH_MODAL lets touches
            // outside the strip pass through. The window is not marked not-touchable, so touches
            // inside the strip land on it rather than on the status bar beneath.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            // Fixed height covering the status bar area
            params.height = (25 * resources.displayMetrics.scaledDensity).toInt()
            // A transparent pixel format keeps the strip from hiding what is drawn beneath it.
            params.format = PixelFormat.TRANSPARENT
            // Add layout to the View Hierarchy
            wm.addView(mView, params)
            // Stored only after addView returns, so onDestroy removes only a view that was
            // actually added.
            overlayView = mView
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
