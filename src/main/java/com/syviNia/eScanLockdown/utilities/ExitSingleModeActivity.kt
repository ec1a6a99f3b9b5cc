/*
 * Shows the deviceadmin_layout screen and writes an error-level log line when destroyed; no other
 * behaviour is defined here.
 */
package com.syviNia.eScanLockdown.utilities

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.syviNia.eScanLockdown.R

class ExitSingleModeActivity : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deviceadmin_layout)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        Log.e("Exit Layout ", "Activity Destroyed ")
    }
}
