/*
 * Shows a list of app entries in a RecyclerView, where each row either opens that app's Play Store
 * listing or downloads an APK from the configured server and hands it to the package installer.
 * onBindViewHolder builds the image and APK URLs from the server name in default shared
 * preferences, picks the action label from whether the package is installed and how its version
 * compares, and wires the click handlers. The text on buttonInstall also works as row state: the
 * action click reads it back ("Open", "Cancel", otherwise install) to choose what to do. The
 * adapter-wide fields isHttps and count are shared by all rows, so one failed image load changes
 * the URLs used by every later bind.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar
import com.syviNia.eScanLockdown.utilities.Utilities

import java.io.File

/**
 * Rows are read by position from data; listner is told about user actions through
 * DownloadListener.clicked().
 */
class AppDownloadAdapter(
    var context: Context,
    var data: List<AppDownloadData>,
    var listner: DownloadListener
) : RecyclerView.Adapter<AppDownloadAdapter.ViewHolder>() {

    /**
     * Limits the https retry to a single notifyDataSetChanged over the adapter's lifetime; after
     * it reaches 1, later image failures still set isHttps but trigger no rebind.
     */
    var count = 0
    /**
     * True from the first progress callback until a cancel, error or completion callback resets
     * it.
     */
    var isDownloading = false
    /**
     * Once true it is never reset, so every later bind of an in-house row rewrites its URLs to
     * https.
     */
    var isHttps = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.download_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * If the package has no launchable activity, nothing is started, although clicked() has
     * already fired.
     */
    internal fun launchApp(packageName: String) {
        listner.clicked()
        val intent = context.getPackageManager().getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            context.startActivity(intent)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the start even if context is not an Activity; any failure is
     * only printed.
     */
    private fun restoreAppState() {
        listner.clicked()
        try {
            val intent = Intent(context, eScanKioskLauncher::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun launchPlayStore(appData: AppDownloadData) {
        listner.clicked()
        // The Play Store policy is switched on before the store opens; after 7500 ms the kiosk
        // launcher is brought back first, and only then is the policy switched off.
        val commonGlobalVar = CommonGlobalVar()
        commonGlobalVar.storeAppPolicies(CommonGlobalVar.IS_PLAY_STORE_ENABLED, true, context)
        Toast.makeText(context, "Play store will automatically close after 5 seconds. Kindly \"Install\"/\"Update\" the required app.", Toast.LENGTH_LONG).show()
        // The no-argument Handler posts to the calling thread's looper, which here is the UI
        // thread that ran the click.
        Handler().postDelayed({
            restoreAppState()
            commonGlobalVar.storeAppPolicies(CommonGlobalVar.IS_PLAY_STORE_ENABLED, false, context)
        }, 7500)
        // If no app handles the market scheme, startActivity throws ActivityNotFoundException and
        // the web URL is tried instead; that second attempt is not caught.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appData.pkg))
            context.startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appData.pkg))
            context.startActivity(intent)
        }
    }

    /**
     * Opens the package installer for a downloaded APK; false when it cannot be started.
     */
    private fun openInstaller(file: File): Boolean {
        val installAPKIntent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val apk =
                FileProvider.getUriForFile(context, "com.syviNia.eScanLockdown.authorityStr", file)
            installAPKIntent.setDataAndType(
                apk,
                "application/vnd.android.package-archive"
            )
            installAPKIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Below N the raw file path is used as a file URI; assigning flags here replaces any
            // earlier flags with CLEAR_TOP alone.
            val apk = Uri.parse("file://$file")
            installAPKIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            installAPKIntent.setDataAndType(
                apk,
                "application/vnd.android.package-archive"
            )
        }
        try {
            context.startActivity(installAPKIntent)
            return true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Toast.makeText(
                context,
                "Something wrong, Contact Admin",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Local to each bind and captured by the row click listener, so every rebind starts the
        // size toggle at false.
        var isSizeVisible = false
        val utilities = Utilities(context)
        val appData = data[position]

        // If no server name has been saved, the text "UNKNOWN" ends up in both URLs.
        val serverAddress = PreferenceManager.getDefaultSharedPreferences(context).getString(CommonGlobalVar.KEY_SERVER_NAME, "UNKNOWN")

        var imagePath = "http://$serverAddress:10443/app/images/${appData.imagePath}"
        var apkPath = "http://$serverAddress:10443/app/${appData.apkPath}"

        holder.textViewFileName.text = appData.name

        holder.textViewSize.text = utilities.formatFileSize(appData.size)

        // Only the in-house branch makes actionLayout visible; the grey background needs API 23
        // because Context.getColor(int) was added there.
        if (appData.isPlayStore) {
            holder.textViewDesc.text = "Source: Play-store"
            holder.play_icon.visibility = View.VISIBLE
            holder.appDownloadMainLayout.background = null
        } else {
            holder.textViewDesc.text = "Source: In-house"
            holder.play_icon.visibility = View.GONE
            holder.actionLayout.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.appDownloadMainLayout.setBackgroundColor(context.getColor(R.color.grey_light))
            }
        }

        // Play Store rows treat imagePath as a complete image address, with no server prefix.
        if (appData.isPlayStore) {
            Glide.with(context)
                .load(appData.imagePath)
                .placeholder(context.resources.getDrawable(R.drawable.ic_android_green_24dp))
                .into(holder.imageView)
            holder.buttonInstall.text = "Install"
        } else {
            holder.buttonInstall.text = "  Install  "
            if (isHttps && !imagePath.contains("https")) {
                imagePath = imagePath.replace("http", "https")
                apkPath = apkPath.replace("http", "https")
            }
            Log.e("Image Url ", imagePath)
            Glide.with(context)
                .load(imagePath)
                .placeholder(context.resources.getDrawable(R.drawable.ic_android_green_24dp))
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the drawable into the ImageView itself.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {

                        Log.e("error occur", e?.message)
                        // Switch to https and rebind the list once
                        isHttps = true
                        // count is shared by the whole adapter, so only the first failure from any
                        // row causes a rebind.
                        if (count == 0) {
                            notifyDataSetChanged()
                            count++
                        }
                        // Returning false leaves Glide's normal failure handling in place, so the
                        // placeholder stays shown.
                        return false
                    }
                })
                .into(holder.imageView)

        }
        if (utilities.checkAppStatus(appData.pkg)) {
            if (!appData.isPlayStore) {
                // Only the digits are kept, so "1.2.3" becomes 123 before it is compared with the
                // installed version. A version with no digits makes parseInt throw
                // NumberFormatException.
                val serverVersion = Integer.parseInt(appData.version.replace(Regex("[^0-9]"), ""))
                val installedVersion = utilities.getVersion(appData.pkg, context.packageManager)
                // The exact text matters: the click handler compares with "Open" exactly, so
                // "Update " and the Play Store " Open" (with its leading space) both fall through
                // to the non-open branch. For Play Store rows both branches call launchPlayStore
                // anyway.
                if (installedVersion >= serverVersion)
                    holder.buttonInstall.text = "Open"
                else
                    holder.buttonInstall.text = "Update "
                Log.e("Apk Version " + appData.name, "Server Version   " + serverVersion + "  install version  " + installedVersion)
            } else {
                holder.buttonInstall.text = " Open"
            }
        } else {
            if(!appData.isPlayStore)
                holder.buttonInstall.text = "  Install  "
        }
        // Local to this bind and captured by the action click listener; a start stores the id and
        // a later "Cancel" tap on the same row passes it to PRDownloader.cancel.
        var downloadId = 0
        holder.actionLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (holder.buttonInstall.text.equals("Open")) {
                    if (appData.isPlayStore) {
                        launchPlayStore(appData)
                    } else {
                        launchApp(appData.pkg)
                    }
                } else {
                    if (appData.isPlayStore) {
                        launchPlayStore(appData)
                    } else {
                        if (holder.buttonInstall.text.equals("Cancel")) {
                            PRDownloader.cancel(downloadId)
                        } else {
                            var destinationPath = utilities.getRootPath(context)
                            var version = appData.version
                            var name = Uri.parse(appData.apkPath).lastPathSegment
                            // The name is "_" + version + "_" + last path segment, so version "2"
                            // with apkPath "apps/x.apk" gives "_2_x.apk". The download below
                            // writes to the same name, so a finished download is found here on the
                            // next tap and reinstalled without downloading again.
                            val file = File(destinationPath, "_" + version + "_" + name)

                            if (file.exists()) {
                                // clicked() fires only when the installer actually started.
                                if (openInstaller(file)) {
                                    listner.clicked()
                                }

                            } else {
                                // The URL is apkPath, which may have been rewritten to https,
                                // while the file name is still built from the unmodified
                                // appData.apkPath.
                                downloadId = PRDownloader.download(
                                    apkPath, utilities.getRootPath(context), "_" + appData.version + "_" + Uri.parse(appData.apkPath).lastPathSegment
                                ).build().setOnStartOrResumeListener(object : OnStartOrResumeListener {
                                    override fun onStartOrResume() {
                                    }
                                }).setOnPauseListener(object : OnPauseListener {
                                    override fun onPause() {
                                    }
                                }).setOnCancelListener(object : OnCancelListener {
                                    override fun onCancel() {
                                        // Restoring the install label makes the next tap start a
                                        // fresh download instead of another cancel.
                                        holder.buttonInstall.text = "  Install  "
                                        holder.progressBar.progress = 0
                                        holder.progressBar.visibility = View.GONE
                                        isDownloading = false
                                        Toast.makeText(
                                            context,
                                            "Downloading Cancel",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }).setOnProgressListener(object : OnProgressListener {
                                    override fun onProgress(progress: Progress?) {
                                        // The label is set on every tick, so a tap during the
                                        // download goes to the cancel branch.
                                        holder.buttonInstall.text = "Cancel"
                                        isDownloading = true
                                        // Multiplying before dividing keeps integer precision:
                                        // 5,000,000 of 20,000,000 bytes gives 25. A size of zero
                                        // or less shows 0.
                                        var percentage = if (appData.size > 0) progress!!.currentBytes * 100 / appData.size else 0L
                                        holder.progressBar.progress = percentage.toInt()
                                        holder.progressBar.visibility = View.VISIBLE
                                        holder.progressBar.isIndeterminate = false

                                    }
                                }).start(object : OnDownloadListener {
                                    override fun onError(error: com.downloader.Error?) {
                                        isDownloading = false
                                        Toast.makeText(
                                            context,
                                            "Something went Wrong ",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // The server error message may be null, in which case
                                        // "null" is logged.
                                        Log.e("APK Download Error ", "  " + error?.serverErrorMessage)
                                    }

                                    override fun onDownloadComplete() {
                                        Toast.makeText(
                                            context,
                                            "Download Complete!",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        isDownloading = false
                                        holder.progressBar.progress = 0
                                        holder.progressBar.visibility = View.GONE
                                        // The label is set to "Open" before the installer result
                                        // is known, and openInstaller's return value is not
                                        // checked here. The next bind recomputes the label from
                                        // the installed state.
                                        holder.buttonInstall.text = "Open"
                                        openInstaller(file)
                                    }
                                })
                            }
                        }
                    }
                }
            }

        })

        // Tapping the row toggles the size panel only for in-house rows; Play Store rows always
        // keep it hidden.
        holder.appDownloadMainLayout.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                if (!appData.isPlayStore) {
                    if (!isSizeVisible) {
                        holder.sizeLayout.visibility = View.VISIBLE
                        isSizeVisible = true
                    } else {
                        holder.sizeLayout.visibility = View.GONE
                        isSizeVisible = false
                    }
                } else {
                    holder.sizeLayout.visibility = View.GONE
                }
            }
        })

    }

    /**
     * Called on app launch, on Play Store launch, on kiosk restore, and when the installer opens
     * for an APK that already exists.
     */
    interface DownloadListener {
        fun clicked()
    }

    /**
     * Looks up the download_item views once per holder. Each id must exist in the layout,
     * otherwise the null result fails when it is assigned to these non-null properties.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var appDownloadMainLayout: LinearLayout = v.findViewById(R.id.appDownloadMainLayout)
        var sizeLayout: LinearLayout = v.findViewById(R.id.sizeLayout)
        var textViewSize: TextView = v.findViewById(R.id.textViewSize)
        var imageView: ImageView = v.findViewById(R.id.appIcon)
        var textViewFileName: TextView = v.findViewById<TextView>(R.id.name)
        var textViewDesc: TextView = v.findViewById(R.id.description)
        var buttonInstall: TextView = v.findViewById(R.id.downloadAndInstall)
        var progressBar: ProgressBar = v.findViewById(R.id.progressBar)
        var play_icon: ImageView = v.findViewById(R.id.play_icon)
        var actionLayout: LinearLayout = v.findViewById(R.id.actionLayout)
    }
}
