/*
 * Lists downloadable apps read from a JSON array kept in default shared preferences. onCreate
 * installs a linear layout manager, then loadData turns each array entry into an AppDownloadData,
 * filling absent fields with defaults, and setRecyclerView binds an AppDownloadAdapter. The
 * activity passes itself as the adapter's DownloadListener, so the adapter's clicked callback
 * closes the screen and cancels all PRDownloader downloads. Each resume also starts KioskService.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.PRDownloader
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.model.AppDownloadAdapter
import com.syviNia.eScanLockdown.model.AppDownloadData
import com.syviNia.eScanLockdown.services.KioskService
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import org.json.JSONArray
import org.json.JSONObject

class AppDownloadActivity : AppCompatActivity(), AppDownloadAdapter.DownloadListener {
    var recyclerView: RecyclerView? = null
    var appList: ArrayList<AppDownloadData> = ArrayList()
    var commonGlobalVar: CommonGlobalVar = CommonGlobalVar()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_download)
        recyclerView = findViewById(R.id.re_application_download)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        loadData()
    }

    fun loadData() {
        // A fresh list on each call keeps repeated loads from appending duplicates.
        appList = ArrayList()
        val settingsPref = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing entry parses as an empty array, which yields an empty list; malformed JSON
        // makes the JSONArray constructor throw JSONException.
        val jsonArray =
            JSONArray(settingsPref.getString(CommonGlobalVar.KEY_APPSTORE, "[]"))
        Log.e("jsonArray", jsonArray.toString())


        // When the length is 0, the range 0..-1 is empty and no items are built.
        for (i in 0..jsonArray.length() - 1) {
            val appDownloadData = AppDownloadData()
            // Each element must be a JSON object. Absent keys get empty, false or zero defaults;
            // for example, an entry with only name and url gets size 0 and isPlayStore false.
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)

            if (jsonObject.has("name")) {
                val name: String = jsonObject.getString("name")
                appDownloadData.setName(name)
            } else {
                appDownloadData.setName("")
            }

            if (jsonObject.has("pkg")) {
                val pkg: String = jsonObject.getString("pkg")
                appDownloadData.setPkg(pkg)
            } else {
                appDownloadData.setPkg("")
            }
            if (jsonObject.has("isPlayStore")) {
                val isPlayStore: Boolean = jsonObject.getBoolean("isPlayStore")
                appDownloadData.setPlayStore(isPlayStore)
            } else {
                appDownloadData.setPlayStore(false)
            }
            if (jsonObject.has("size")) {
                val size: Long = jsonObject.getLong("size")
                appDownloadData.setSize(size)
            } else {
                appDownloadData.setSize(0)
            }
            if (jsonObject.has("icon")) {
                val imagePath: String = jsonObject.getString("icon")
                appDownloadData.setImagePath(imagePath)
            } else {
                appDownloadData.setImagePath("")
            }
            if (jsonObject.has("url")) {
                val apkPath: String = jsonObject.getString("url")
                appDownloadData.setApkPath(apkPath)
            } else {
                appDownloadData.setApkPath("")
            }
            if (jsonObject.has("version")) {
                val version: String = jsonObject.getString("version")
                appDownloadData.setVersion(version)
            } else {
                appDownloadData.setVersion("")
            }

            appList.add(appDownloadData)
        }
        setRecyclerView()


    }

    fun setRecyclerView() {
        // The activity serves as both context and listener, so the adapter's callback lands in
        // clicked below.
        val appDownloadAdapter = AppDownloadAdapter(this, appList, this)
        recyclerView?.adapter = appDownloadAdapter
    }

    override fun clicked() {
        finish()
        // This cancels every PRDownloader download, not only those started from this list.
        PRDownloader.cancelAll()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate. Calling startService
        // on a running service delivers another start command rather than creating a second
        // instance.
        startKioskService()
    }

    fun startKioskService() {
        startService(Intent(this, KioskService::class.java))
    }
}
