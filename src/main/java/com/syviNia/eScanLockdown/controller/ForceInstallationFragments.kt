/*
 * A title-less dialog, shown over an Activity, that displays the force-installation policy text
 * with a back button and a continue button. onCreate sizes the window from the screen's diagonal
 * in inches and its current orientation, then wires the buttons: back only dismisses, while
 * continue dismisses and calls policySuccess. policySuccess records the final-policy flag in
 * default shared preferences. It then starts one of several next activities and finishes the host
 * Activity, choosing by API level and by what Utilities reports about the home and launcher state.
 */
package com.syviNia.eScanLockdown.controller

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.PermissionSetup
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog

/**
 * mContext has to be an Activity because policySuccess calls startActivity and finish on it.
 */
class ForceInstallationFragments(var mContext: Activity) : Dialog(mContext) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.force_installtion_policy)

        try {
            val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            //deciding dialog dimensions as per screen orientation
            val displayMetrics = DisplayMetrics()
            val display = windowManager.defaultDisplay
            display.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            // fetching screen size in inches
            val widthInches = Utilities.calculateScreenWidthInches(displayMetrics)
            val heightInches = Utilities.calculateScreenHeightInches(displayMetrics)
            // The diagonal follows Pythagoras: for example, 3.0 by 5.0 inches gives sqrt(9 + 25) ≈
            // 5.83, so the phone branch below is taken.
            val diagonalInches = Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))

            /* Window Layout */
            val layoutParams = WindowManager.LayoutParams()
            val window = window
            layoutParams.copyFrom(window!!.attributes)

            val utilities = Utilities(mContext)

            // less than 7 inches also phones
            if (diagonalInches < 7) {
                // On phone-sized screens, landscape fills the screen and portrait spans the width
                // at 65% of the height. If the orientation is neither value, no layout is set and
                // the default size stays.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    // For example, a height of 1920 px gives a dialog 1248 px tall.
                    getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.65f).toInt())
                }
            } else if (diagonalInches >= 9) {
                // 9 inches and above
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // For 9 inches and up in landscape, a 2560x1600 screen gives a 1792x1120
                    // dialog.
                    getWindow()!!.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    getWindow()!!.setLayout((width * 0.65f).toInt(), (height * 0.50f).toInt())
                }
            } else {
                // between 7 and 9 inches
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape here matches the 9-inch band; only portrait differs, using 70%
                    // width and 65% height instead of 65% width and 50% height.
                    getWindow()!!.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    getWindow()!!.setLayout((width * 0.70f).toInt(), (height * 0.65f).toInt())
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // The message may be null, in which case toString() logs the text null.
            Log.e("Error is ", e.message.toString())
        }

        // The text and buttons are set up outside the try, so they are wired even if sizing
        // failed.
        val force_policy = findViewById<TextView>(R.id.foceinstalltion_policy)
        // Html.fromHtml turns the resource's markup into styled text for the TextView.
        force_policy.setText(Html.fromHtml(mContext.getResources().getString(R.string.force_instaltion)))


        val gotoback = findViewById<Button>(R.id.btnGotoBack)

        gotoback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        val btnContinue = findViewById<Button>(R.id.btnContinue)

        btnContinue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                // The dialog is dismissed before policySuccess runs, because policySuccess may
                // finish the host Activity.
                policySuccess()

            }
        })


    }


    /**
     * Marks the final policy as set and moves on to the next setup screen.
     */
    private fun policySuccess() {
        // updating sharedPreference that KioskPolices is applied.
        val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        // apply() writes to disk asynchronously, but the flag is visible at once to later reads in
        // this process.
        preferences.edit().putBoolean(CommonGlobalVar.FINAL_POLICY_SET, true).apply()


        // On Lollipop or later the flow goes straight to PermissionSetup; the launcher steps below
        // run only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent(mContext, PermissionSetup::class.java)
            mContext.startActivity(intent)
            mContext.finish()
        } else {

            try {
                val commonGlobalVar = CommonGlobalVar()
                // A failure here is only printed, and the flow goes on to the launcher checks.
                commonGlobalVar.changeComponentState(true, mContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val utilities = Utilities(mContext)
            // There are three routes. If defaultHome() returns "android", the code marks that
            // default home must not be cleared and opens LauncherSetup. Otherwise, if
            // defaultLauncher() is false, it opens ClearDefaultHome. In every remaining case it
            // opens eScanKioskLauncher.
            if (utilities.defaultHome() == "android") {
                // updating sharedPreference that  Clearing of default home should not be done
                preferences.edit().putBoolean(CommonGlobalVar.CLEAR_DEFAULT_HOME, false).apply()
                // calling Launcher setup activity
                val intent = Intent(mContext, LauncherSetup::class.java)
                mContext.startActivity(intent)
                mContext.finish()

            } else if (!utilities.defaultLauncher()) {

                val intent = Intent(mContext, ClearDefaultHome::class.java)
                mContext.startActivity(intent)
                mContext.finish()

            } else {
                // context here is the Dialog's own context, not mContext.
                WriteLog.writeGeneralLog(context, "Launched Home Activity ")
                val intent = Intent(mContext, eScanKioskLauncher::class.java)
                mContext.startActivity(intent)
                mContext.finish()
            }
        }

    }
}
