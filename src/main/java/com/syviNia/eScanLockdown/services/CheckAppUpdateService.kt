/*
 * Checks whether apps in the stored application list have newer versions on the server, and keeps
 * a stored list of apps needing an update. update reads the comma-separated "name:package" list
 * from default shared preferences. For each installed package, getAppDetails makes an asynchronous
 * Retrofit request. Each callback compares apkUpdateTime with the server's updated value, adds or
 * removes that entry in the APP_FOR_UPDATE preference string, and then sends a local broadcast so
 * listeners can refresh. update sets pref and the callbacks read it later, so update must run
 * before any response arrives.
 */
package com.syviNia.eScanLockdown.services

import android.app.IntentService
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.syviNia.eScanLockdown.api.response.Response
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities
import com.example.kotlineretrofit.api.RetrofitConf

import retrofit2.Call
import retrofit2.Callback

class CheckAppUpdateService : IntentService("CheckAppUpdateService") {


    /**
     * Assigned on each update call; the Retrofit callbacks read it, so it must be set before
     * getAppDetails is called.
     */
    lateinit var pref: SharedPreferences


    override fun onCreate() {
        super.onCreate()

    }

    /**
     * update runs here on the main thread, and super then queues the intent so onHandleIntent runs
     * update again on the worker thread, so each start triggers the check twice.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        update()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        update()

    }

    fun update() {

        this.pref = PreferenceManager.getDefaultSharedPreferences(this)

        // "UNKNOWN" marks an absent list; entries are "AppName:package" joined by commas, e.g.
        // "Maps:com.a.maps,Mail:com.b.mail".
        val getAppList = pref.getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")

        if (getAppList.equals("UNKNOWN")) {

        } else {

            val getSplitByComma = getAppList.split(",")

            //  String[0]= AppName
            //  String[1]= Package Name

            getSplitByComma.forEach {
                // An entry without ":" makes the [1] index throw; the catch skips only that entry
                // and the loop goes on.
                try {
                    val getSecondSplit = it.split(":")
                    val nameOfApp = getSecondSplit[0]
                    val pkgName = getSecondSplit[1]

                    Log.e("App Name ", nameOfApp)
                    Log.e("package Name ", pkgName)

                    val utilities = Utilities(this)

                    // Only installed packages are queried; names are trimmed because entries may
                    // carry spaces around commas and colons.
                    if (utilities.checkAppStatus(pkgName.trim())) {
                        getAppDetails(pkgName.trim(), nameOfApp.trim())
                    } else {
                        Log.e("App in  ", " not installed ")
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    fun getAppDetails(packageName: String, appName: String) {

        // enqueue returns at once; each response later reads and rewrites APP_FOR_UPDATE on its
        // own.
        RetrofitConf.getInstances().getAppDetails(packageName)
            .enqueue(object : Callback<Response> {

                override fun onFailure(call: Call<Response>, t: Throwable) {
                    Log.e("Server Response ", " " + t.message)
                }

                override fun onResponse(call: Call<Response>, response: retrofit2.Response<Response>) {

                    val ut = Utilities(this@CheckAppUpdateService)
                    // A missing body or a null updated field skips the list change, but the local
                    // broadcast is still sent.
                    val responseData = response.body()?.updated

                    if (responseData != null) {

                        val globalVar = CommonGlobalVar()
                        // True when the server's updated value is greater than the local
                        // apkUpdateTime, meaning an update is pending.
                        val compareDate = ut.apkUpdateTime(packageName) < responseData
                        // The default is a single space, so the trim().isEmpty() test below treats
                        // an unset list as empty.
                        val appsForUpdate = pref.getString(CommonGlobalVar.APP_FOR_UPDATE, " ")

                        if (compareDate) {

                            //store here for applications to be updated

                            var values: String

                            // Membership is tested on the package part of each entry, so an app
                            // already listed is not added twice.
                            if (appsForUpdate.split(",").any { it.substringAfter(":").trim() == packageName }) {
                            } else {

                                // With an empty list, Maps gives "Maps:com.a.maps"; with that
                                // stored, adding Mail gives "Maps:com.a.maps,Mail:com.b.mail".
                                if (appsForUpdate.trim().isEmpty()) {
                                    values = appsForUpdate + appName + ":" + packageName
                                } else {
                                    values = appsForUpdate + "," + appName + ":" + packageName
                                }

                                Log.e("Status *********** 111 ", "$compareDate $values")

                                if (values.endsWith(",")) {
                                    values = values.substring(0, values.length - 1) + " "
                                }

                                globalVar.storeAppPolicies(
                                    CommonGlobalVar.APP_FOR_UPDATE,
                                    values,
                                    this@CheckAppUpdateService
                                )
                            }


                        } else {
                            //remove from the list and save here
                            Log.e(
                                "Status ********** 3333 ",
                                " " + packageName + "  " + compareDate + " and   " + appsForUpdate
                            )

                            // This is a substring test on the whole string, not a per-entry match;
                            // the removal below relies on the exact "name:package" text.
                            if (appsForUpdate.contains(packageName)) {
                                // Example: from "A:p1,B:p2,C:p3", removing B gives "A:p1,,C:p3"
                                // and then "A:p1,C:p3". Removing A gives ",B:p2,C:p3", and the
                                // leading comma is stripped below.
                                val firstReplace = appsForUpdate.replace("$appName:$packageName", "").replace(",,", ",")
                                var lastReplace : String
                                if (firstReplace.contains(",")) {
                                    val trimmedString = firstReplace.trim()
                                    // Removing the last entry leaves a trailing comma, e.g.
                                    // "A:p1,B:p2" minus B gives "A:p1,", which becomes "A:p1 ".
                                    lastReplace = if (trimmedString.endsWith(",")) {
                                        trimmedString.substring(0, trimmedString.length - 1) + " "

                                    } else {
                                        trimmedString
                                    }

                                    if(lastReplace.startsWith(",")){

                                        lastReplace = lastReplace.substring(1,lastReplace.length) + " "
                                    }

                                } else {
                                    // With no comma left, the entry has already been removed, so
                                    // this replace leaves the string unchanged and empty or blank.
                                    lastReplace = firstReplace.replace("$appName:$packageName", "")
                                }
                                Log.e("Status ***** 2222 ", "$compareDate $lastReplace")

                                var values = lastReplace

                                if (values.endsWith(",")) {
                                    values = values.substring(0, values.length - 1) + " "
                                }

                                globalVar.storeAppPolicies(
                                    CommonGlobalVar.APP_FOR_UPDATE,
                                    values,
                                    this@CheckAppUpdateService
                                )
                            }

                        }
                    }
                    // Create Intent
                    // for Local BroadCastManager
                    // intent
                    val intent = Intent("custom-event-name")

                    // Add data Intent
                    intent.putExtra(
                        "message",
                        "This is my message!"
                    )

                    // Send Broadcast to the Boradcast manager using intent
                    LocalBroadcastManager.getInstance(this@CheckAppUpdateService)
                        .sendBroadcast(intent)

                }
            })
    }
}
