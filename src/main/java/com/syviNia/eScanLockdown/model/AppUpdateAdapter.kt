/*
 * Lists apps that need updating, one row per "name:package" string, and sends the user to each
 * app's Play Store page when its action area is tapped. onBindViewHolder splits each entry and
 * wires the tap to launchPlayStore. launchPlayStore stores the Play Store policy as on, opens the
 * store, and schedules a task that relaunches eScanKioskLauncher and stores the policy as off
 * again.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar

class AppUpdateAdapter(
    var context: Context,
    var data : MutableList<String>
) : RecyclerView.Adapter<AppUpdateAdapter.ViewHolder>(){


    /**
     * Holds the views of one download_item row, looked up once when the row is inflated so that
     * binding does no further lookups.
     */
    class ViewHolder(view:View): RecyclerView.ViewHolder(view){
        var appDownloadMainLayout :LinearLayout = view.findViewById(R.id.appDownloadMainLayout)
        var sizeLayout :LinearLayout = view.findViewById(R.id.sizeLayout)
        var textViewSize :TextView = view.findViewById(R.id.textViewSize)
        var imageView : ImageView = view.findViewById(R.id.appIcon)
        var textViewFileName : TextView = view.findViewById(R.id.name)
        var textViewDesc : TextView = view.findViewById(R.id.description)
        var buttonInstall : TextView = view.findViewById(R.id.downloadAndInstall)
        var progressBar : ProgressBar = view.findViewById(R.id.progressBar)
        var play_icon : ImageView = view.findViewById(R.id.play_icon)
        var actionLayout : LinearLayout = view.findViewById(R.id.actionLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppUpdateAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.download_item,parent,false)
        return ViewHolder(view)
    }

    interface DownloadListener {
        fun clicked()
    }

    private fun restoreAppState() {
        try {
            val intent = Intent(context, eScanKioskLauncher::class.java)
            // A Context that is not an Activity cannot start an activity without NEW_TASK, so the
            // flag lets this run from whatever context the adapter was given.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBindViewHolder(holder: AppUpdateAdapter.ViewHolder, position: Int) {
        // Each entry is "<app name>:<package name>"
        var packagesName = data[position].split(":")

        // For "Maps: com.example.maps" the name is "Maps" and the description shows "
        // com.example.maps" as split, while the icon lookup and the tap both use the trimmed
        // package.
        holder.textViewFileName.text = packagesName[0]
        holder.textViewDesc.text = packagesName[1]
        holder.buttonInstall.text = "Update"
        holder.play_icon.visibility = View.VISIBLE
        val appInfo = AppInfo(context)
        holder.imageView.setImageDrawable(appInfo.getAppIcon(packagesName[1].trim()))

        holder.actionLayout.setOnClickListener {
            launchPlayStore(packagesName[1].trim())
        }

    }

    override fun getItemCount() = data.size



    fun launchPlayStore(packageName: String) {
        val commonVar = CommonGlobalVar()
        commonVar.storeAppPolicies(CommonGlobalVar.IS_PLAY_STORE_ENABLED,true,context)
        Toast.makeText(context,"Play store will automatically close after 5 seconds. Kindly \"Install\"/\"Update\" the required app.",Toast.LENGTH_LONG).show()
        // Runs 1.5 * 5000 = 7500 ms after this call: it brings the launcher back to the front,
        // then stores the policy as false.
        Handler().postDelayed({
            //Perform activity transition
            restoreAppState()
            commonVar.storeAppPolicies(CommonGlobalVar.IS_PLAY_STORE_ENABLED,false,context)
        }, (1.5 * 5000).toLong())
        try {
            // Tries the market: scheme first; if no app handles it, startActivity throws and the
            // web URL for the same package is opened instead.
            context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }
}
