/*
 * A title-less dialog that reports, for each app named in a stored policy list, whether it is
 * installed, along with the time of the last policy sync. onCreate sizes the window from the
 * screen diagonal and orientation, using the same bands as the force-installation dialog but
 * different fractions. It then reads the sync time and the comma-separated label:package list from
 * default shared preferences. One AppDataModel is built for each valid entry, with its installed
 * state from Utilities.checkAppStatus, and the list goes to a PolicyAdapter in a RecyclerView. The
 * single button only dismisses.
 */
package com.syviNia.eScanLockdown.controller

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppDataModel
import com.syviNia.eScanLockdown.model.PolicyAdapter
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities

/**
 * mContext serves the window service, resources, preferences, Utilities and the adapter; nothing
 * here needs it to be an Activity.
 */
class KioskCompliance(var mContext: Context) : Dialog(mContext) {
    private val TAG = "KioskCompliance"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.kiosk_compliance_layout)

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
        // For example, 4.0 by 6.0 inches gives sqrt(16 + 36) ≈ 7.21, which lands in the 7 to 9
        // inch band.
        val diagonalInches = Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))

        Log.v("About", "diagonalInches : $diagonalInches")

        /* Window Layout */
        val layoutParams = WindowManager.LayoutParams()
        val window = window
        layoutParams.copyFrom(window!!.attributes)


        val utilities = Utilities(mContext)

        // less than 7 inches also phones
        if (diagonalInches < 7) {
            if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                // Phone-sized screens in landscape take the whole screen. If the orientation
                // matches neither value, the default size is kept.
                getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait uses 70% of the height: a height of 2000 px gives 1400 px.
                getWindow()!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.70f).toInt())
            }
        } else if (diagonalInches >= 9) {
            // 9 inches and above
            if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                // 9 inches and up in landscape: a 1920x1200 screen gives a 1248x780 dialog.
                getWindow()!!.setLayout((width * 0.65f).toInt(), (height * 0.65f).toInt())
            } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait on large screens uses 65% of the width and half the height.
                getWindow()!!.setLayout((width * 0.65f).toInt(), (height * 0.50f).toInt())
            }
        } else {
            // between 7 and 9 inches
            if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                // In the middle band, a 1280x800 landscape screen gives an 896x560 dialog.
                getWindow()!!.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
            } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                getWindow()!!.setLayout((width * 0.70f).toInt(), (height * 0.65f).toInt())
            }
        }

        // Failures in reading preferences or filling the list are caught and printed, and the
        // button below is still wired.
        try {
            var list: ArrayList<AppDataModel> = ArrayList<AppDataModel>()
            val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)

            // Updating Last Policy synchronised Time.
            val last_sync = mContext.getResources().getString(R.string.kiosk_policy_timestamp) +
                    preferences.getString(CommonGlobalVar.KEY_LAST_SYNC, "UNKNOWN")
            // When KEY_LAST_SYNC is unset, the text shows the label followed by UNKNOWN.
            if (last_sync != null) {
                val txtview = findViewById<TextView>(R.id.tv_policy_timestamp)
                txtview.setText(last_sync)
            }


            // multiple application name and package name must be received from this string.
            var application_data = preferences.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")


            // if value exists in preferences it should split according to its format
            // For example : GMail:com.google.android.gm,Google Chrome:com.android.chrome
            if (application_data != "UNKNOWN") {
                // Because of the sentinel check, a missing key leaves the list empty and the
                // dialog shows no rows. Pieces are not trimmed, so a space after a comma stays at
                // the start of the next label.
                val split_app_names = application_data!!.split(",")
                for (i in split_app_names.indices) {
                    // Each entry is split on every ':', and only the first two pieces are used. An
                    // entry without ':' (or an empty list) is skipped.
                    val app_name = split_app_names[i].split(":")
                    if (app_name.size < 2) continue

                    val app_label = app_name[0]
                    val package_name = app_name[1]

                    // Both branches below add the entry, so every parsed entry appears, in the
                    // order of the stored string, with only isInstalled differing.
                    val isAppInstalled = utilities.checkAppStatus(package_name)
                    val data_model = AppDataModel()
                    if (isAppInstalled) {

                        data_model.name = app_label
                        data_model.packageName = package_name
                        data_model.isInstalled = true
                        list.add(data_model)

                    } else {
                        data_model.name = app_label
                        data_model.packageName = package_name
                        data_model.isInstalled = false
                        list.add(data_model)
                    }
                }
            }

            val recyclerView = findViewById<RecyclerView>(R.id.listview_kioskapp)

            recyclerView.hasFixedSize()
            // The layout manager is set before the adapter, so rows are laid out as soon as the
            // list is attached.
            recyclerView.setLayoutManager(LinearLayoutManager(mContext))

            // PolicyAdapter receives the list already filled; it is not changed after this point.
            recyclerView.setAdapter(PolicyAdapter(mContext, list))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val kiosk_compliance = findViewById<Button>(R.id.button_kiosk_compliance)

        kiosk_compliance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button only closes the dialog; no preference or state is changed.
                dismiss()
            }
        })

    }

}
