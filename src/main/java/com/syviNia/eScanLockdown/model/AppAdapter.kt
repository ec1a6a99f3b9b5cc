package com.syviNia.eScanLockdown.model

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syviNia.eScanLockdown.R
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar

/**
 * Lists package names, each row showing the app's label and icon with a checkbox.
 */
class AppAdapter(var mContext: Context, var dataModel: List<String>) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {
    class ViewHolder(view : View) : RecyclerView.ViewHolder(view) {

        var checkBox : CheckBox = view.findViewById(R.id.checkBox_app)
        var imageView : ImageView = view.findViewById(R.id.app_imageView)
        var text_appName : TextView = view.findViewById(R.id.apk_name)
        var text_packageName : TextView = view.findViewById(R.id.pkg_name)
        
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.applist_cardview
            ,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val pkgName = dataModel[position]
        // Label and icon are looked up again on every bind.
        val info = AppInfo(mContext)
        val appName = info.getAppName(pkgName)
        val appIcon = info.getAppIcon(pkgName)
        viewHolder.text_appName.text = appName
        viewHolder.text_packageName.text = pkgName
        viewHolder.imageView.setImageDrawable(appIcon)

        // Only checking records anything; unchecking leaves both the preference and the appended
        // name in place.
        viewHolder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
                val editor =sharedPref.edit()
                // Keyed by app label, so apps with the same label, or with an empty one after a
                // failed lookup, overwrite each other.
                editor.putString(appName,pkgName)
                editor.apply()
                // Each check appends again, so the buffer can repeat names, for example
                // "com.a;com.b;com.a;".
                CommonGlobalVar.app_data.append(pkgName+";")
            }
                
        }
        
    }

    override fun getItemCount(): Int {
        return dataModel.size
    }
}
