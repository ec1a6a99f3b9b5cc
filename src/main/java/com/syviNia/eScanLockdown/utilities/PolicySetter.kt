/*
 * Copies policy rows from the app's content provider into local policy storage through
 * CommonGlobalVar, one row at a time. Each row holds a kiosk_key and a kiosk_value. The kiosk
 * policy row carries JSON that is split into separate settings, while the password, license and
 * several info rows are stored as they come. On a fresh install, values are stored directly;
 * otherwise rows guarded by isPolicyChange are stored only when it reports a change, and a
 * matching change flag is then raised through storePolicyChange. The Boolean result can be true
 * only for a fresh install, when the kiosk, app list, password and license rows all came through
 * as enabled or stored.
 */
package com.syviNia.eScanLockdown.utilities

import android.content.Context
import android.database.Cursor
import android.preference.PreferenceManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Context used for the provider query and every store call; decodePolicies keeps all its
 * flags in locals, so one instance can run it any number of times.
 */
class PolicySetter(var mContext: Context) {
    val TAG:String = "PolicySetter"

    /**
     * Walks the whole cursor and returns true only when isFreshInstalled is true and all four
     * local flags ended true; after install it returns false, and any exception also yields false.
     * Example: a fresh install with enable "1", a stored app list, a stored password and license
     * "1" returns true, while license "0" instead returns false.
     */
    fun decodePolicies(isFreshInstalled:Boolean):Boolean{
        // Set only when the app-list or password value was actually stored; on a fresh install a
        // successful store is enough, after install a detected change is needed too.
        var isAppListPoliciesValueChange = false
        var isAdminPassPoliciesValueChange = false
        // Reused for all compare, store and change-flag calls below.
        var commonGlobalVar = CommonGlobalVar()
        // True when the kiosk "enable" value equals "1", ignoring case; after install it is set
        // only when that value changed, and a missing enable key leaves it false.
        var kioskStatusValueChanage = false
        // Follows the last license row: "1" sets it, "0" clears it, and any other value leaves it
        // as it was.
        var license_valueChange = false
        // A query with no projection, selection or sort order asks the provider for all rows and
        // columns; the result may be null, hence the nullable type.
        val cursor: Cursor? = mContext.contentResolver.query(CommonGlobalVar.CONTENT_URI, null, null, null, null)
        try {
            var key: String

            // A null, empty or unreadable cursor ends the call with false before any row is read;
            // the finally block still closes a non-null cursor.
            if(cursor == null){
                Log.v(TAG, "cursor null something went wrong...")
                return false
            }
            if(cursor.count == 0) {
                Log.v(TAG, "error no data found")
                return false
            }
            if(!cursor.moveToFirst()){
                Log.v(TAG,"cursor read failed...")
                return false
            }

            do {
                // Both values are reset for each row, so a failed read cannot carry over the
                // previous row's key or value.
                key = ""
                var value_policyValue = ""
                try {
                    // A failed column lookup or read is caught and leaves the empty default, so
                    // the row is skipped below.
                    key = cursor.getString(cursor.getColumnIndex("kiosk_key"))
                    value_policyValue = cursor.getString(cursor.getColumnIndex("kiosk_value"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Rows with an empty key or value are ignored entirely, without a log line.
                if(key.isNotEmpty() && value_policyValue.isNotEmpty()){
                    if (key == CommonGlobalVar.KIOSK_POLICY){

                        // Malformed JSON or a missing KEY_KIOSK object throws here; the outer
                        // catch then ends the whole loop, leaving later rows unread and returning
                        // false.
                        val jsonObject = JSONObject(value_policyValue)
                        val ksk_json : JSONObject = jsonObject.getJSONObject(CommonGlobalVar.KEY_KIOSK)

                        Log.e("Kiosk Policies is ", ksk_json.toString())

                        //Allow System App Policy
                        if(!ksk_json.has(CommonGlobalVar.ALLOW_SYSTEM_APP))
                        {
                            // A missing system-app flag defaults to false, while a missing
                            // force-installation flag defaults to true below.
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.ALLOW_SYSTEM_APP, false, mContext)
                        }
                        else{
                            // getBoolean accepts a JSON boolean or the strings "true" and "false";
                            // anything else throws and aborts the loop through the outer catch.
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.ALLOW_SYSTEM_APP,ksk_json.getBoolean(CommonGlobalVar.ALLOW_SYSTEM_APP),mContext)
                        }

                        //Force Installation Policy
                        if(!ksk_json.has(CommonGlobalVar.FORECE_INSTALLATION))
                        {
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.FORECE_INSTALLATION,true,mContext)
                        }
                        else{
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.FORECE_INSTALLATION,ksk_json.getBoolean(CommonGlobalVar.FORECE_INSTALLATION),mContext)
                        }


                        //Allow List
                        val allow_cmp_list: Boolean = ksk_json.has(CommonGlobalVar.ALLOW_APP)

                        if (allow_cmp_list){

                            // Example: [{"pkgName":"a"},{"pkgName":"b"}] builds "a,b,", and the
                            // trailing comma is cut to store "a,b"; an empty array stores an empty
                            // string.
                            val alw_arr: JSONArray = ksk_json.getJSONArray(CommonGlobalVar.ALLOW_APP)

                            var temp = ""
                            // For length 0 the range 0..-1 is empty, so no entry is read.
                            for(i in 0..(alw_arr.length()-1))
                            {
                                val jobj: JSONObject = alw_arr.getJSONObject(i)
                                val name = jobj.getString("pkgName")
                                temp = temp+name+","
                            }
                            if(temp.endsWith(",")){
                                temp = temp.substring(0,temp.length-1)
                            }
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.ALLOW_APP, temp, mContext)
                        }
                        else{
                            // A missing allow list stores the marker "UNKNOWN" rather than an
                            // empty string, so the two cases stay distinct.
                            CommonGlobalVar().storeAppPolicies(CommonGlobalVar.ALLOW_APP, "UNKNOWN", mContext)
                            Log.e("Allow List is ", "not available  ***********test")
                        }


                        //Kiosk Policy
                        Log.e("KIOSK POLICY ", jsonObject.toString())
                        // A missing enable key stores "0" and raises the kiosk change flag
                        // whenever storing succeeds, on fresh installs too.
                        if(!ksk_json.has("enable")){
                            if(commonGlobalVar.storeAppPolicies(CommonGlobalVar.KIOSK_ENABLED,"0",mContext)){
                                commonGlobalVar.storePolicyChange(mContext,CommonGlobalVar.POLICY_CHANGED_KIOSK,true)
                            }
                        } else {
                            if(isFreshInstalled){
                                // On a fresh install the value is stored without comparison, and
                                // no kiosk change flag is raised.
                                kioskStatusValueChanage = ksk_json.getString("enable").equals("1", true)
                                commonGlobalVar.storeAppPolicies(CommonGlobalVar.KIOSK_ENABLED,ksk_json.getString("enable"),mContext)
                            } else {
                                // After install, the flag and the store happen only when
                                // isPolicyChange reports a difference; the change flag further
                                // needs a successful store.
                                if (commonGlobalVar.isPolicyChange(mContext, CommonGlobalVar.KIOSK_ENABLED, ksk_json.getString("enable"))){
                                    kioskStatusValueChanage = ksk_json.getString("enable").equals("1", true)
                                    if (commonGlobalVar.storeAppPolicies(CommonGlobalVar.KIOSK_ENABLED, ksk_json.getString("enable"), mContext)){
                                        commonGlobalVar.storePolicyChange(mContext, CommonGlobalVar.POLICY_CHANGED_KIOSK, true)
                                    }
                                }
                                else {
                                    Log.v(TAG,"policy not changed for kiosk")
                                }
                            }
                        }

                        if (!ksk_json.has(CommonGlobalVar.SET_APPLICATION_LIST)){
                            // When the list is absent, "UNKNOWN" (no list) replaces the stored one,
                            // and after install a change raises the app-list flag.
                            // isAppListPoliciesValueChange stays false, so a fresh install returns
                            // false.
                            if (commonGlobalVar.isPolicyChange(mContext, CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN") && !isFreshInstalled){
                                commonGlobalVar.storePolicyChange(mContext, CommonGlobalVar.POLICY_CHANGED_APP_LIST, true)
                            }
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN", mContext)
                        } else {
                            // Entries are first copied into a list and then joined as name:package
                            // pairs; a missing name or package throws and aborts the loop.
                            val app_arr: JSONArray = ksk_json.getJSONArray(CommonGlobalVar.SET_APPLICATION_LIST)
                            val size = app_arr.length()
                            val json_list = ArrayList<JSONObject>()
                            for (i in 0 until size) {
                                json_list.add(app_arr.getJSONObject(i))
                            }

                            var appListPolicyString = ""
                            for (i in 0 until size) {
                                val app_obj: JSONObject = json_list[i]
                                // The last entry gets no trailing comma; example: entries A with
                                // p.a and B with p.b give "A:p.a,B:p.b", and an empty array gives
                                // "".
                                appListPolicyString = if (i == size-1){
                                    appListPolicyString+app_obj.getString("name")+":"+app_obj.getString("package")
                                } else {
                                    appListPolicyString+app_obj.getString("name")+":"+app_obj.getString("package")+","
                                }
                            }
                            // After install, the app-list change flag is set only when the string
                            // differs from the stored one (also a stored "UNKNOWN" or empty list)
                            // and storing succeeds.
                            if (!isFreshInstalled) {
                                // The comparison reads the default shared preferences directly,
                                // with "UNKNOWN" as the fallback when nothing is stored under that
                                // key.
                                if (appListPolicyString != PreferenceManager.getDefaultSharedPreferences(mContext).getString(CommonGlobalVar.SET_APPLICATION_LIST, "UNKNOWN")){
                                    Log.v(TAG,"policy changed for app list")
                                    if (commonGlobalVar.storeAppPolicies(CommonGlobalVar.SET_APPLICATION_LIST, appListPolicyString, mContext)){
                                        commonGlobalVar.storePolicyChange(mContext, CommonGlobalVar.POLICY_CHANGED_APP_LIST, true)
                                        isAppListPoliciesValueChange = true
                                    }
                                }
                                else {
                                    Log.v(TAG,"policy not changed for app list")
                                }
                            } else {
                                // On a fresh install only the store result matters, and no
                                // app-list change flag is raised.
                                if (commonGlobalVar.storeAppPolicies(CommonGlobalVar.SET_APPLICATION_LIST, appListPolicyString, mContext)){
                                    isAppListPoliciesValueChange = true
                                }
                            }
                        }

                        // Missing power and volume key statuses default to "1"; present values are
                        // read with getString, so a JSON number is stored as its text.
                        if(!ksk_json.has(CommonGlobalVar.KEY_POWER_KEY_STATUS)){
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_POWER_KEY_STATUS,"1",mContext)
                        }else {
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_POWER_KEY_STATUS,ksk_json.getString(CommonGlobalVar.KEY_POWER_KEY_STATUS),mContext)
                        }

                        if(!ksk_json.has(CommonGlobalVar.KEY_VOLUME_KEY_STATUS)){
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_VOLUME_KEY_STATUS,"1",mContext)
                        }else {
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_VOLUME_KEY_STATUS,ksk_json.getString(CommonGlobalVar.KEY_VOLUME_KEY_STATUS),mContext)
                        }

                        //App Store Policy
                        if(!jsonObject.has(CommonGlobalVar.KEY_APPSTORE)) {
                            // The app store array is read from the top-level object, not from the
                            // kiosk object; when it is absent, the empty JSON array "[]" is
                            // stored, and a present non-array value throws.
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_APPSTORE, "[]", mContext)
                        }else {
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_APPSTORE,jsonObject.getJSONArray(CommonGlobalVar.KEY_APPSTORE).toString(),mContext)
                        }

                        //Settings Key
                        if(!ksk_json.has(CommonGlobalVar.KEY_KIOSK_SETTING)) {
                            // Without a settings object all four settings default to "1"; with
                            // one, each missing key falls back to "1" on its own.
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BLUETOOTH, "1", mContext)
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_WIFI, "1", mContext)
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_SOUND, "1", mContext)
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BRIGHTNESS, "1", mContext)
                        } else {

                            // A settings value that is not a JSON object throws and aborts the
                            // loop.
                            val settingsJSON: JSONObject = ksk_json.getJSONObject(CommonGlobalVar.KEY_KIOSK_SETTING)

                                if (settingsJSON.has(CommonGlobalVar.KEY_BLUETOOTH)) {
                                    commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BLUETOOTH, settingsJSON.getString(CommonGlobalVar.KEY_BLUETOOTH), mContext)
                                } else commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BLUETOOTH, "1", mContext)

                                if (settingsJSON.has(CommonGlobalVar.KEY_WIFI)) {
                                    commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_WIFI, settingsJSON.getString(CommonGlobalVar.KEY_WIFI), mContext)
                                } else commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_WIFI, "1", mContext)

                                if (settingsJSON.has(CommonGlobalVar.KEY_BRIGHTNESS)) {
                                    commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BRIGHTNESS, settingsJSON.getString(CommonGlobalVar.KEY_BRIGHTNESS), mContext)
                                } else commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_BRIGHTNESS, "1", mContext)

                                //Sound Key
                                if (settingsJSON.has(CommonGlobalVar.KEY_SOUND)) {
                                    commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_SOUND, settingsJSON.getString(CommonGlobalVar.KEY_SOUND), mContext)
                                } else commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_SOUND, "1", mContext)
                            }

                        if (!ksk_json.has(CommonGlobalVar.SINGLE_MODE_ENABLES)) {
                            // Single-app mode defaults to false and, like the system-app and
                            // force-installation flags, is stored as a Boolean rather than a
                            // string.
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.SINGLE_MODE_ENABLES, false, mContext)
                        } else commonGlobalVar.storeAppPolicies(CommonGlobalVar.SINGLE_MODE_ENABLES, ksk_json.getBoolean(CommonGlobalVar.SINGLE_MODE_ENABLES), mContext)

                    } //End kiosk_policy
                    else if(key == CommonGlobalVar.ADMIN_PASSWORD){
                        //admin password
                        if (!isFreshInstalled) {
                            // The password row follows the same compare, store, then flag order as
                            // the kiosk value; on a fresh install only the store result sets
                            // isAdminPassPoliciesValueChange.
                            if ((commonGlobalVar.isPolicyChange(mContext, CommonGlobalVar.ADMIN_PASSWORD, value_policyValue))){
                                if (commonGlobalVar.storeAppPolicies(CommonGlobalVar.ADMIN_PASSWORD, value_policyValue, mContext)){
                                    commonGlobalVar.storePolicyChange(mContext, CommonGlobalVar.POLICY_CHANGED_PASSWORD, true)
                                    isAdminPassPoliciesValueChange = true
                                }
                            }
                        } else {
                            if (commonGlobalVar.storeAppPolicies(CommonGlobalVar.ADMIN_PASSWORD,value_policyValue,mContext)){
                                isAdminPassPoliciesValueChange = true
                            }
                        }
                    }
                    else if(key == CommonGlobalVar.KEY_INSTALLATION_TIME){
                        // These info rows are stored unconditionally on every run, with no
                        // comparison and no change flag.
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_INSTALLATION_TIME,value_policyValue,mContext)
                    }
                    else if(key == CommonGlobalVar.KEY_EXPIRY_TIME){
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_EXPIRY_TIME,value_policyValue,mContext)
                    }
                    else if(key == CommonGlobalVar.KEY_MDM_VERSION){
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_MDM_VERSION,value_policyValue,mContext)
                    }
                    else if(key == CommonGlobalVar.KEY_LAST_SYNC){
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_LAST_SYNC,value_policyValue,mContext)
                    }else if(key == CommonGlobalVar.KEY_SERVER_NAME){
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_SERVER_NAME,value_policyValue,mContext)
                    }else if(key == CommonGlobalVar.KEY_MOBILE_NUMBER){
                        commonGlobalVar.storeAppPolicies(CommonGlobalVar.KEY_MOBILE_NUMBER,value_policyValue,mContext)
                    }
                    else if(key == CommonGlobalVar.LICENSE_STATUS){
                        if (isFreshInstalled){
                            // Values other than "1" and "0" leave license_valueChange unchanged
                            // but are still stored.
                            when(value_policyValue){
                                "1" -> license_valueChange = true
                                "0" -> license_valueChange = false
                            }
                            commonGlobalVar.storeAppPolicies(CommonGlobalVar.LICENSE_STATUS, value_policyValue, mContext)
                        }else {
                            // After install, license_valueChange is updated only for a reported
                            // change, and the license change flag is raised only after a
                            // successful store.
                            if(commonGlobalVar.isPolicyChange(mContext,CommonGlobalVar.LICENSE_STATUS,value_policyValue)){
                                when(value_policyValue){
                                    "1" -> license_valueChange = true
                                    "0" -> license_valueChange = false
                                }
                                if(commonGlobalVar.storeAppPolicies(CommonGlobalVar.LICENSE_STATUS,value_policyValue,mContext)){
                                    commonGlobalVar.storePolicyChange(mContext, CommonGlobalVar.POLICY_CHANGED_LICENSE,true)
                                }
                            }
                        }
                    } else {
                        // Unrecognised keys are logged together with their value and skipped.
                        Log.v(TAG,"not defined keys :$key : $value_policyValue")
                    }
                }
            }while (cursor.moveToNext())



            // Reached only after every row was handled; after install the return is false
            // regardless of what was stored.
            return if (isFreshInstalled) kioskStatusValueChanage && isAppListPoliciesValueChange && isAdminPassPoliciesValueChange && license_valueChange
            else false

        } catch (error: Exception) {
            // Any exception, including JSON errors from a policy row, lands here, stops the loop
            // and leads to the false return below.
            Log.e("Exception occured ", "*********************  111111 ")
            error.printStackTrace()
        }finally {
            // Closes the cursor on every path, including the early returns for an empty or
            // unreadable cursor.
            cursor?.close()
        }
        // Reached only after an exception, because every path through the try block returns.
        return false
    }
}
