package com.syviNia.eScanLockdown.controller

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.WriteLog

/**
 * Asks the user to make this app the default home app: the button opens the HOME chooser, where
 * choosing this app opens eScanKioskLauncher.
 */
class LauncherSetup : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launcher_setup_layout)
        WriteLog.writeGeneralLog(this, "Launcher Setup started ")

        findViewById<Button>(R.id.launcher_setup_click).setOnClickListener {
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            startActivity(homeIntent)
        }
    }
}
