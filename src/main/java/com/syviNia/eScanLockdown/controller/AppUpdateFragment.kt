/*
 * Shows a dialog that reuses the app download layout to list apps waiting for an update.
 * setRecyclerView reads a comma-separated string stored under APP_FOR_UPDATE in the default shared
 * preferences, drops blank pieces and hands the rest to AppUpdateAdapter. If nothing is left, it
 * shows a toast instead. The window is sized from the screen diagonal and orientation in the same
 * way as the download dialog. Closing it with the button starts CheckAppUpdateService before the
 * dialog is dismissed.
 */
package com.syviNia.eScanLockdown.controller

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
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
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppUpdateAdapter
import com.syviNia.eScanLockdown.services.CheckAppUpdateService
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities

/**
 * mContext is used for sizing and the adapter, while the dialog's own context property is used for
 * the preferences, the toast and the service start.
 */
class AppUpdateFragment(var mContext: Context) : Dialog(mContext) {
    /**
     * setRecyclerView appends to this list with addAll rather than replacing it.
     */
    var appList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // request a window without the title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_app_download)
        val title = findViewById<TextView>(R.id.toolbar_title)
        title.text="Update Store  "
        title.textSize=22f
        val rv_download = findViewById<RecyclerView>(R.id.rv_download)
        rv_download.setLayoutManager(LinearLayoutManager(mContext))

        //--------------Dynamic design-------------------------------------
        try {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displaymetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels
            val screenWidthInches = Utilities.calculateScreenWidthInches(displaymetrics)
            val screenHeightInches = Utilities.calculateScreenHeightInches(displaymetrics)
            // The diagonal chooses the band; for example, 3.6 by 4.8 inches gives the square root
            // of 36, which is 6, so the under-7 branch applies.
            val screenSize = Math.sqrt(Math.pow(screenWidthInches, 2.0) + Math.pow(screenHeightInches, 2.0))

            // set height and width
            val lp = WindowManager.LayoutParams()
            val window = window
            lp.copyFrom(window!!.attributes)
            val utilities = Utilities(mContext)

            // Between 7 and 9 inches the window is 70 percent wide, with 70 percent of the height
            // in landscape and 65 percent in portrait.
            if (screenSize >= 7 && screenSize < 9) {

                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.65f).toInt())
                }

            } else if (screenSize >= 9) {


                // From 9 inches up, a portrait screen gets 65 percent of the width and 50 percent
                // of the height.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout((width * 0.65f).toInt(), (height * 0.50f).toInt())
                }

            } else {

                // Below 7 inches the window fills the screen in landscape and takes 65 percent of
                // the height in portrait.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.65f).toInt())
                }

            }

        } catch (e: Exception) {
            // A sizing failure is only logged, and the list and the close button are still set up.
            e.printStackTrace()
            Log.e("Error is ", e.message.toString())
        }
        // The list is built after sizing, and the toast for an empty list can appear while the
        // dialog opens.
        setRecyclerView()

        val dismiss = findViewById<Button>(R.id.appStore_dialog_button)
        dismiss.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Starting CheckAppUpdateService on close lets it run its check again after the
                // user leaves this list.
                context.startService(Intent(context, CheckAppUpdateService::class.java))
                dismiss()
            }
        })
    }

    // AppUpdateAdapter setting and call
    fun setRecyclerView(){

       // The default "" splits into a single empty piece, which the filter on the next line
       // removes, so a missing key ends in the toast.
       var assetGetList = PreferenceManager.getDefaultSharedPreferences(context).getString(CommonGlobalVar.APP_FOR_UPDATE, "");
        // For example, "a,,b, " splits into "a", "", "b" and " ", and dropping blanks keeps "a"
        // and "b".
        appList.addAll(assetGetList!!.split(",").filter { it.isNotBlank() })

        // With an empty list no adapter is attached, so the RecyclerView stays empty behind the
        // toast.
        if (appList.size <= 0) {
            //Toast - No app available for update
            Toast.makeText(context, "No app available for update ", Toast.LENGTH_SHORT).show()
        } else {
            val update_adapter = AppUpdateAdapter(mContext, appList)
            val rv_download = findViewById<RecyclerView>(R.id.rv_download)
            if(rv_download!=null)
                rv_download?.adapter = update_adapter


        }

    }


}
