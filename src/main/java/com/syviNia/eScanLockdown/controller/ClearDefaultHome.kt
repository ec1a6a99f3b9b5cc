/*
 * Sends the user to the system app-details screen of the current default home app so its default
 * can be cleared there. When that screen returns and defaultHome now reports "android", the
 * activity launches a HOME intent.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.Utilities
import com.syviNia.eScanLockdown.utilities.WriteLog

class ClearDefaultHome : AppCompatActivity() {

    private val TAG = "ClearDefaultHome"
    /**
     * onActivityResult checks this request code, so results from any other request are ignored.
     */
    private val REQUEST_CLEAR_DEFAULT = 1000


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cleardefault_layout)
        Log.v(TAG, "onCreate")

        WriteLog.writeGeneralLog(this, "Clear Default Screen started ")

        val utilities = Utilities(this)
        // The package name is read once here, and the button keeps using it even if the default
        // changes while the activity is open.
        val default = utilities.defaultHome()


        val clear_default = findViewById<Button>(R.id.clear_default_click)
        clear_default.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                try {
                    // This builds a URI of the form package:<name>, which the details screen uses
                    // to pick the app.
                    val packageURi = Uri.fromParts("package", default, null)
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURi)
                    startActivityForResult(intent, REQUEST_CLEAR_DEFAULT)
                } catch (e: Exception) {
                    // If the settings screen cannot be opened, the error is only printed and the
                    // activity stays as it is.
                    e.printStackTrace()
                }
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CLEAR_DEFAULT) {
            val utilities = Utilities(this)
            // The HOME intent is sent only when defaultHome returns "android"; any other value
            // leaves the user on this screen.
            if (utilities.defaultHome() == "android") {
                val homeIntent = Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
            }
        }
    }
}
