/*
 * Shows a license-acceptance screen with a short HTML summary and three buttons. One opens the
 * Eula activity, passing the raw resource id of the full agreement as an extra. Accept stores true
 * under the EULA flag in default shared preferences, starts MDMSetup and closes this screen;
 * reject stores false and closes without navigating anywhere.
 */
package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.WriteLog

class LicenseForm : AppCompatActivity() {
    private val TAG = "LicenseForm"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain tvEula, btnOpenAgreement, bAccept and bReject, since each is
        // used without a null check.
        setContentView(R.layout.eula_layout)

        val tvEula = findViewById<TextView>(R.id.tvEula)
        tvEula.text = Html.fromHtml(
            "<center><h3>${getString(R.string.welcome)}</h3>"
                    + "<h6>${getString(R.string.end_user_license_agreement_for_escan_software_product)}</h6>"
                    + "${getString(R.string.by_clicking_on_the_accept_you_accept_the_terms_and_conditions)}</center>"
        )

        // Open the full agreement in the Eula activity
        findViewById<Button>(R.id.btnOpenAgreement).setOnClickListener {
            startActivity(Intent(this, Eula::class.java).apply {
                putExtra(CommonGlobalVar.RAW_ID, R.raw.eula_kiosk)
            })
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Accept → mark EULA accepted, go to setup
        findViewById<Button>(R.id.bAccept).setOnClickListener {
            Log.v(TAG, "accept click")
            WriteLog.writeGeneralLog(this, "License Accepted clicked")
            // apply() writes to disk in the background but updates the in-memory value at once, so
            // MDMSetup can read true immediately.
            prefs.edit().putBoolean(CommonGlobalVar.IS_EULA_DONE, true).apply()
            startActivity(Intent(this, MDMSetup::class.java))
            // Finishing removes this screen, so Back from setup does not return here.
            finish()
        }

        // Reject → mark EULA rejected, log and close this screen
        findViewById<Button>(R.id.bReject).setOnClickListener {
            WriteLog.writeGeneralLog(this, "License Reject Clicked")
            // Writing false overwrites any earlier acceptance.
            prefs.edit().putBoolean(CommonGlobalVar.IS_EULA_DONE, false).apply()
            Log.v(TAG, "reject click")
            finish()
        }
    }
}
