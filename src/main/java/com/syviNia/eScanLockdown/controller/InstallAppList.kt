/*
 * An Activity that lists installed apps in a RecyclerView and offers a way into the kiosk home.
 * onCreate inflates the layout and sets the layout manager once. onResume rebuilds the adapter
 * from AppInfo(this).getInstalledApps() every time, so the list reflects changes made while the
 * user was away. launchKiosk either opens the settings page of the app currently handling HOME or,
 * when defaultLauncher() is true, sends the HOME intent and finishes.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppAdapter
import com.syviNia.eScanLockdown.model.AppInfo
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog

class InstallAppList : AppCompatActivity() {
    private val TAG = "InstallAppList"
    var appListButton: Button? = null
    var app_recyclerview: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_recyclerview)
        WriteLog.writeGeneralLog(this, "Installed App list sterted")
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate refreshes the list whenever the user returns,
        // for example from the settings screen opened by launchKiosk.
        setAdapter()
    }

    private fun initView() {
        appListButton = findViewById<Button>(R.id.appList_button)
        app_recyclerview = findViewById<RecyclerView>(R.id.app_recyclerView)
        if (app_recyclerview != null)
            app_recyclerview!!.setLayoutManager(LinearLayoutManager(this))
    }

    private fun setAdapter() {

        try {
            val mRecentViewAdapter: AppAdapter
            // A failure in building the list or adapter is caught below, and the old adapter, if
            // any, stays in place.
            val getAppsDetail = AppInfo(this).getInstalledApps()
            mRecentViewAdapter = AppAdapter(this,getAppsDetail)
            if (app_recyclerview != null) app_recyclerview!!.hasFixedSize()
            if (app_recyclerview != null) app_recyclerview!!.setAdapter(mRecentViewAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The view argument is not used.
     */
    fun launchKiosk(view: View){


        try {
                val utilities = Utilities(this)

                if (!utilities.defaultLauncher()) {
                    // not the default launcher yet: open the settings of the current home app
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    // Finds the activity that currently handles HOME. If resolveActivity returns
                    // null, the !! throws and the catch below only prints it, so nothing is
                    // opened.
                    val resolveInfo = packageManager.resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY)
                    val packageName = resolveInfo!!.activityInfo.packageName
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", packageName, null)
                    // Opens the app-details settings page of that package; on return, onResume
                    // reloads the list.
                    startActivityForResult(intent, CommonGlobalVar.REQUEST_CODE_HOME)
                } else {

                    // user have already selected the default launcher now launch kiosk
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    // When defaultLauncher() is true, the HOME intent is sent and finish() removes
                    // this screen, so Back does not return to it.
                    startActivity(startMain)
                    finish()
                }
        }catch (e:Exception){
            e.printStackTrace()

        }

    }
}
