/*
 * Shows launchable apps in a grid and starts an app when its cell is tapped. onCreateViewHolder
 * forces each icon to a square of iconSize pixels, and onBindViewHolder fills the icon and label
 * from dataModel. A tap resolves the package's launcher activity through getLauncherActivityName,
 * then starts that activity by explicit class name. Errors while binding or launching are only
 * printed.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R

class KioskAdapter(
    var mContext: Context,
    var dataModel: List<AppDataModel>,
    var iconSize: Int,
    var wDensity: Int
) :
    RecyclerView.Adapter<KioskAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ) {
        var mRelativeLayout: RelativeLayout = view.findViewById(R.id.relative_grid_view)
        var imageView: ImageView = view.findViewById(R.id.item_app_icon)
        var text_appName: TextView = view.findViewById(R.id.item_app_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_gridview, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.imageView.layoutParams.height = iconSize
        viewHolder.imageView.layoutParams.width = iconSize
        return viewHolder
    }

    /**
     * Asks the PackageManager which activities match the package's launch intent and returns the
     * class name of the first match; the result stays empty only if the query returns null.
     */
    private fun getLauncherActivityName(packageName: String): String {
        var launcherActivityName = ""
        val packageManager = mContext.packageManager
        var list = packageManager.queryIntentActivities(
            packageManager.getLaunchIntentForPackage(packageName),
            0
        )
        if (list != null) {
            launcherActivityName = list.get(0).activityInfo.name
        }
        return launcherActivityName
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        try {
            if (dataModel.isNotEmpty()) {
                viewHolder.imageView.setImageDrawable(dataModel.get(position).icon)
                viewHolder.text_appName.text = dataModel.get(position).name


                viewHolder.mRelativeLayout.setOnClickListener(View.OnClickListener {
                    // Reads the position captured when this row was bound, so the tap uses the
                    // entry that was at that index at bind time.
                    val pkg = dataModel[position].packageName
                    if (pkg != null) {
                        try {
                            val launchIntent = Intent()
                            // An intent with an explicit package and class starts that activity
                            // directly; the launcher lookup is repeated for the log line below.
                            launchIntent.setClassName(pkg.toString(), getLauncherActivityName(pkg.toString()))
                            Log.e(
                                " Launcher Name is ",
                                pkg.toString() + " " + getLauncherActivityName(pkg.toString())
                            )
                            mContext.startActivity(launchIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return dataModel.size
    }
}
