package com.syviNia.eScanLockdown.utilities

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's own log: each call appends a timestamped line to general.log or connection.log in the
 * app's files dir.
 */
object WriteLog {
    private const val TAG = "WriteLog"

    fun writeGeneralLog(context: Context?, message: String) {
        append(context, "general.log", message)
    }

    fun connectionLog(context: Context?, message: String) {
        append(context, "connection.log", message)
    }

    private fun append(context: Context?, fileName: String, message: String) {
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(context!!.filesDir, fileName).appendText("$time $message\n")
        } catch (e: Exception) {
            Log.e(TAG, "log failed: ${e.message}")
        }
    }
}
