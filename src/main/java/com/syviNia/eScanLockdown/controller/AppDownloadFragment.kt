/*
 * Shows a dialog that lists downloadable apps and hands them to AppDownloadAdapter in a
 * RecyclerView. The app list comes from a JSON array stored in the default shared preferences.
 * onCreate removes the title, inflates the layout, sizes the window from the screen's diagonal in
 * inches and its orientation, then calls loadData. loadData rebuilds appList and then calls
 * setRecyclerView to attach the adapter. The dialog registers itself as the adapter's
 * DownloadListener, so both the adapter's clicked callback and the close button dismiss the dialog
 * and call PRDownloader.cancelAll.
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
import com.downloader.PRDownloader
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppDownloadAdapter
import com.syviNia.eScanLockdown.model.AppDownloadData
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities
import org.json.JSONArray

/**
 * mContext is used for the window service, the preferences, the layout manager and the adapter, so
 * it must stay valid while the dialog is shown.
 */
class AppDownloadFragment(var mContext: Context) : Dialog(mContext), AppDownloadAdapter.DownloadListener {
    /**
     * loadData replaces this list with a new one on each call, so it only holds the entries from
     * the latest read of the preferences.
     */
    var appList: ArrayList<AppDownloadData> = ArrayList()


    /**
     * Called back by AppDownloadAdapter through the listener passed in setRecyclerView; it closes
     * the dialog and stops every PRDownloader download.
     */
    override fun clicked() {
        dismiss()
        PRDownloader.cancelAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // request a window without the title
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // AppUpdateFragment uses this same layout and sets a different title text.
        setContentView(R.layout.fragment_app_download)
        val title = findViewById<TextView>(R.id.toolbar_title)
        title.text="App Store "
        title.textSize=22f
        var rv_download = findViewById<RecyclerView>(R.id.rv_download)
        // The layout manager is set here, before loadData attaches the adapter.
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
            // The diagonal in inches picks the size band below; for example, 4.8 by 6.4 inches
            // gives the square root of 64, which is 8 and falls in the 7 to 9 band.
            val screenSize = Math.sqrt(Math.pow(screenWidthInches, 2.0) + Math.pow(screenHeightInches, 2.0))

            // set height and width
            val lp = WindowManager.LayoutParams()
            val window = window
            // If the dialog has no window, the !! throws and the catch below only logs it, so the
            // window keeps its default size.
            lp.copyFrom(window!!.attributes)
            val utilities = Utilities(mContext)

            // For a 7 to 9 inch screen in portrait at 1200 by 1920 pixels, the window becomes 840
            // by 1248.
            if (screenSize >= 7 && screenSize < 9) {

                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.65f).toInt())
                }

            } else if (screenSize >= 9) {


                // From 9 inches up, a portrait screen at 1600 by 2560 pixels gets 1040 by 1280;
                // landscape uses 70 percent of both sides.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout((width * 0.70f).toInt(), (height * 0.70f).toInt())
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout((width * 0.65f).toInt(), (height * 0.50f).toInt())
                }

            } else {

                // Below 7 inches the window fills the screen in landscape, and in portrait it
                // takes the full width and 65 percent of the height. An orientation that is
                // neither value leaves the layout unchanged.
                if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                } else if (utilities.deviceCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (height * 0.65f).toInt())
                }

            }

        } catch (e: Exception) {
            // A failure while sizing is only logged, and setup goes on to load the data and wire
            // the close button.
            e.printStackTrace()
            Log.e("Error is ", e.message.toString())
        }
        // This loads the list and attaches the adapter, after the window has been sized.
        loadData()

        val dismiss = findViewById<Button>(R.id.appStore_dialog_button)
        // The close button cancels downloads before dismissing, the reverse order of clicked.
        dismiss.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                PRDownloader.cancelAll()
               dismiss()
            }
        })
    }

    // AppDownloadAdapter setting and call
    fun setRecyclerView(){
        // Passing this as the listener lets the adapter close the dialog through clicked.
        val download_Adapter = AppDownloadAdapter(mContext, appList,this)
       val  rv_download = findViewById<RecyclerView>(R.id.rv_download)
        // The safe call skips attaching the adapter if the view is not found.
        rv_download?.adapter=download_Adapter
    }

    fun loadData() {
        appList = ArrayList<AppDownloadData>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // If the key is missing, the default "[]" gives an empty array, so the loop does not run
        // and the adapter gets an empty list.
        val jsonArray = JSONArray(prefs.getString(CommonGlobalVar.KEY_APPSTORE, "[]"))
        Log.e("jsonArray", jsonArray.toString())
        // With a length of 0, the range 0..-1 is empty.
        for (i in 0..jsonArray.length() - 1) {
            val obj = AppDownloadData()
            val jsonObject = jsonArray.getJSONObject(i)
            if (jsonObject.has("name")) {
                val appname = jsonObject.getString("name")
                obj.setName(appname)
            } else {
                obj.setName("")
            }
            if (jsonObject.has("pkg")) {
                val packagename = jsonObject.getString("pkg")
                obj.setPkg(packagename)
            } else {
                obj.setPkg("")
            }
            if (jsonObject.has("isPlayStore")) {
                val playstore = jsonObject.getBoolean("isPlayStore")
                obj.setPlayStore(playstore)
            } else {
                obj.setPlayStore(false)
            }

            // An entry without "isPlayStore" counts as false here. Once any entry is not a Play
            // Store app, the message view is hidden and stays hidden for the rest of the loop.
            if (!obj.isPlayStore) {
                val en = findViewById<TextView>(R.id.appStoreMessage)
                if(en!=null)
                en.visibility=View.GONE
            }
            // getLong throws for a value that cannot be read as a number, such as "abc", and the
            // catch stores 0 instead.
            if (jsonObject.has("size")) {
                try {
                    val size = jsonObject.getLong("size")
                    obj.setSize(size)
                } catch (e: Exception) {
                    obj.setSize(0L)
                }
            } else {
                obj.setSize(0L)
            }
            if (jsonObject.has("icon")) {
                val iconUrl = jsonObject.getString("icon")
                obj.setImagePath(iconUrl)
            } else {
                obj.setImagePath("")
            }
            if (jsonObject.has("url")) {
                val url = jsonObject.getString("url")
                obj.setApkPath(url)
            } else {
                obj.setApkPath("")
            }

            if (jsonObject.has("version")) {
                val version = jsonObject.getString("version")
                obj.setVersion(version)
            } else {
                obj.setVersion("")
            }
            appList.add(obj)

        }


      // The adapter is built once, after every entry has been parsed.
      setRecyclerView()
    }
}
