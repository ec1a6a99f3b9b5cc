/*
 * Binds a list of package names to checkable rows that show each app's label, package name and
 * icon, looked up per row through AppInfo. Checking a box stores a default shared preference keyed
 * by the app label with the package name as value, and appends the package name plus ';' to the
 * shared CommonGlobalVar.app_data text, so the preferences and that text change together. A row
 * shows as checked only when the value stored under its label equals its package name.
 */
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
        // A new AppInfo is made on every bind, so the name and icon are fetched from the package
        // manager each time a row is bound.
        val info = AppInfo(mContext)
        val appName = info.getAppName(pkgName)
        val appIcon = info.getAppIcon(pkgName)
        viewHolder.text_appName.text = appName
        viewHolder.text_packageName.text = pkgName
        viewHolder.imageView.setImageDrawable(appIcon)

        // The box shows the stored choice; the old listener is dropped first so that setting it
        // does not record a change for the row this holder showed before.
        viewHolder.checkBox.setOnCheckedChangeListener(null)
        viewHolder.checkBox.isChecked = PreferenceManager.getDefaultSharedPreferences(mContext).getString(appName, null) == pkgName
        // Checking records the app; unchecking removes both the preference and the appended name.
        viewHolder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
            if(isChecked) {
                val editor =sharedPref.edit()
                editor.putString(appName,pkgName)
                editor.apply()
                CommonGlobalVar.app_data.append(pkgName+";")
            } else {
                // The preference is removed only if it still holds this package, so a different
                // package stored under the same label is kept.
                if (sharedPref.getString(appName, null) == pkgName) sharedPref.edit().remove(appName).apply()
                // The leading ';' lets the first entry match too. With app_data "a;b;", the search
                // finds ";b;" at index 2 of ";a;b;", which is where "b" starts in app_data, and
                // deleting from 2 up to 4 removes "b;". Only the first occurrence is removed.
                val start = (";" + CommonGlobalVar.app_data).indexOf(";$pkgName;")
                if (start >= 0) CommonGlobalVar.app_data.delete(start, start + pkgName.length + 1)
            }
                
        }
        
    }

    override fun getItemCount(): Int {
        return dataModel.size
    }
}
