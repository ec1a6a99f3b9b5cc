/*
 * Shows a raw text resource as HTML in a WebView. The resource ID arrives as an int extra under
 * CommonGlobalVar.RAW_ID. onCreate configures the WebView and starts a background thread running
 * runnable, which reads the whole resource into HTMLData and then posts runOnUIThread to load that
 * string. HTMLData is the only state the two runnables share, so the load must follow the read.
 * When the page finishes, the WebViewClient reveals the WebView and hides the progress layout.
 */
package com.syviNia.eScanLockdown.controller

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.WriteLog

import java.io.ByteArrayOutputStream
import java.io.IOException

class Eula : AppCompatActivity() {

    private var HTMLData: String? = null

    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            // Runs on the worker thread, and the text reaches the UI thread only through HTMLData.
            // If the extra is absent, the ID defaults to 0.
            HTMLData = readTextFromResource(intent.getIntExtra(CommonGlobalVar.RAW_ID, 0))
            runOnUiThread(runOnUIThread)
        }
    }

    internal var runOnUIThread: Runnable = object : Runnable {
        override fun run() {
            // Base and history URLs are null, so the string is loaded as plain HTML data in UTF-8.
            findViewById<WebView>(R.id.eula_WebView)
                .loadDataWithBaseURL(null, HTMLData, "text/html", "utf-8", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.eula_webview)

        WriteLog.writeGeneralLog(this, "EULA is Launched ")
        try {
            findViewById<WebView>(R.id.eula_WebView).settings.setLoadWithOverviewMode(true)
            findViewById<WebView>(R.id.eula_WebView).settings.setUseWideViewPort(true)
            findViewById<WebView>(R.id.eula_WebView).settings.setBuiltInZoomControls(true)

            findViewById<WebView>(R.id.eula_WebView).setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView,url: String) {
                    super.onPageFinished(view, url)
                    findViewById<WebView>(R.id.eula_WebView).visibility = View.VISIBLE

                    val backLayout = findViewById<LinearLayout>(R.id.llProgressBar);
                    if (backLayout != null)
                        backLayout.visibility = View.GONE;
                }
            });


            // Reading on a separate thread keeps the UI thread free; the page appears only after
            // runOnUIThread runs.
            Thread(runnable).start()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Copies the stream one byte at a time until read() returns -1, then decodes the bytes with
     * the platform default charset via toString(). On IOException, whatever was read so far is
     * returned.
     */
    private fun readTextFromResource(resourceID: Int): String {
        val raw = resources.openRawResource(
            resourceID
        )
        val stream = ByteArrayOutputStream()

        try {
            var i = raw.read()
            while (i != -1) {
                stream.write(i)
                i = raw.read()
            }
            raw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stream.toString()
    }


}
