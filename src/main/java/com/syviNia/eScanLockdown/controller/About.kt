/*
 * A dialog that shows either device-management details or app version and licence dates, depending
 * on the mdmInfo flag. onCreate sets the title, sizes the window from the screen's diagonal in
 * inches and its orientation, and then fills text views from default shared preferences. Any
 * missing key is shown as UNKNOWN. Sizing and filling share one try block, so a failure there
 * skips the rest of that work, but the close button is still wired.
 */
package com.syviNia.eScanLockdown.controller

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities

class About(var mContext: Context, var mdmInfo: Boolean) :
    Dialog(mContext) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView; Android throws if the
        // order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.about_us_layout)
        if (mdmInfo) {
            findViewById<TextView>(R.id.toolbar_title).text = "MDM Info"
        } else {
            findViewById<TextView>(R.id.toolbar_title).text = "About Us"
        }
        try {
            val wm: WindowManager =
                mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display: Display = wm.defaultDisplay
            val metrics: DisplayMetrics = DisplayMetrics()
            display.getMetrics(metrics)
            // These are raw pixel counts of the default display, and the fractional window sizes
            // below are taken from them.
            val width: Int = metrics.widthPixels
            val height: Int = metrics.heightPixels
            val widthInc: Double = Utilities.calculateScreenWidthInches(metrics)

            // screen height in inches
            val heightInc: Double = Utilities.calculateScreenHeightInches(metrics)
            // The diagonal in inches comes from Pythagoras: for example, 4.5 by 8 inches gives
            // sqrt(20.25 + 64), about 9.18, which passes both the 7 and 9 inch thresholds.
            val screenDiagonal: Double = Math.sqrt(
                Math.pow(widthInc, 2.0) + Math.pow(
                    heightInc, 2.0
                )
            )
            val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
            val window: Window? = getWindow()
            params.copyFrom(window?.getAttributes())
            val utilities: Utilities = Utilities(mContext)
            // size the dialog by screen diagonal and orientation
            if (screenDiagonal >= 7) {
                // Only MDM mode on screens of 9 inches or more takes this branch; Kotlin's and
                // evaluates both sides. In portrait, a 1600 by 2560 pixel screen gives a window of
                // about 1040 by 1280.
                if ((screenDiagonal >= 9) and mdmInfo) {
                    // An orientation that is neither landscape nor portrait matches no branch, so
                    // no size is set here.
                    if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        getWindow()!!.setLayout(
                            (width * (0.70f)).toInt(),
                            (height * (0.70f)).toInt()
                        )
                    } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        getWindow()!!.setLayout(
                            (width * (0.65f)).toInt(),
                            (height * (0.50f)).toInt()
                        )
                    }
                } else {
                    // This covers 7-inch-and-up screens outside the MDM 9-inch case; for example,
                    // 1200 by 1920 in portrait gives about 840 by 1248.
                    if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        getWindow()!!.setLayout(
                            (width * (0.70f)).toInt(),
                            (height * (0.70f)).toInt()
                        )
                    } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        getWindow()!!.setLayout(
                            (width * (0.70f)).toInt(),
                            (height * (0.65f)).toInt()
                        )
                    }
                }
            } else {
                // smaller screens
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // Below 7 inches the dialog fills the screen in landscape; in portrait it
                    // takes the full width but 65 percent of the height.
                    getWindow()!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    getWindow()!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (height * (0.65f)).toInt()
                    )
                }
            }

            // Every value shown below is read from the default shared preferences, falling back to
            // the literal UNKNOWN when a key is absent.
            val settingsPref: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext)

            if (mdmInfo) {
                // Each line is a string-resource label followed directly by the stored value, so
                // any separator must come from the resource text itself.
                val verStr: String =
                    mContext.getResources().getString(R.string.version) + settingsPref.getString(
                        CommonGlobalVar.KEY_MDM_VERSION, "UNKNOWN"
                    )
                val installedDate: String =
                    mContext.getResources()
                        .getString(R.string.installed_date) + settingsPref.getString(
                        CommonGlobalVar.KEY_INSTALLATION_TIME, "UNKNOWN"
                    )
                val expiredate: String =
                    mContext.getResources()
                        .getString(R.string.expired_date) + settingsPref.getString(
                        CommonGlobalVar.KEY_EXPIRY_TIME, "UNKNOWN"
                    )
                // Unlike the other fields, the last-sync label and its value are split by a
                // newline.
                val lastSyncdate: String =
                    mContext.getResources()
                        .getString(R.string.last_sync_date) + "\n" + settingsPref.getString(
                        CommonGlobalVar.KEY_LAST_SYNC, "UNKNOWN"
                    )
                val serverName: String =
                    mContext.getResources()
                        .getString(R.string.server_name) + settingsPref.getString(
                        CommonGlobalVar.KEY_SERVER_NAME, "UNKNOWN"
                    )
                val deviceName: String =
                    mContext.getResources()
                        .getString(R.string.device_name) + settingsPref.getString(
                        CommonGlobalVar.KEY_MOBILE_NUMBER, "UNKNOWN"
                    )

                val txtview: TextView = this.findViewById(R.id.tv_copyright)
                txtview.visibility = View.GONE

                // In MDM mode the views are reused for other content: the version view holds a
                // heading and the device name, the licence view holds the server, the developers
                // view holds both dates, the help view holds the sync time, and the warning view
                // holds the version.
                findViewById<TextView>(R.id.tv_about_version).text =
                    "eScan MDM Details\n\n$deviceName"
                findViewById<TextView>(R.id.tv_about_License).text = serverName
                findViewById<TextView>(R.id.tv_about_developers).text =
                    "$installedDate\n$expiredate"
                findViewById<TextView>(R.id.tv_about_help).text = lastSyncdate
                findViewById<TextView>(R.id.tv_about_warning).text = verStr
            } else {
                // Non-MDM mode sets only the version and licence views; the remaining views keep
                // their layout text.
                val kioskVersion: String = mContext.getResources().getString(R.string.kiosk_version)
                findViewById<TextView>(R.id.tv_about_version).text = kioskVersion

                val installedDate: String =
                    mContext.getResources()
                        .getString(R.string.installed_date) + settingsPref.getString(
                        CommonGlobalVar.KEY_INSTALLATION_TIME, "UNKNOWN"
                    )
                val expiredate: String =
                    mContext.getResources()
                        .getString(R.string.expired_date) + settingsPref.getString(
                        CommonGlobalVar.KEY_EXPIRY_TIME, "UNKNOWN"
                    )
                findViewById<TextView>(R.id.tv_about_License).text =
                    "$installedDate\n$expiredate"
            }
        } catch (e: Exception) {
            // An exception here is only printed, so the dialog still shows, possibly unsized or
            // partly filled.
            e.printStackTrace()
        }
        // The listener is set outside the try, so closing works even if the setup above failed.
        findViewById<Button>(R.id.about_dialog_button).setOnClickListener {
            dismiss()
        }
    }
}
