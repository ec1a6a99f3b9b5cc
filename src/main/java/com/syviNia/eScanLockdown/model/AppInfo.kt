/*
 * Looks up apps through the package manager: the package names of launcher activities, whether a
 * resolved activity belongs to a system app, and an app's icon and label by package name. Each
 * lookup catches any exception and falls back instead of failing, giving the names collected so
 * far, this app's launcher icon, or an empty label.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.syviNia.eScanLockdown.R

class AppInfo(var mContext: Context) {
    internal var isSelected: Boolean = false
    fun getInstalledApps(): List<String> {
        val pkgNameList: MutableList<String> = ArrayList()
        try {
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Each launcher activity yields one entry, so an app with several launcher activities
            // appears more than once; no deduplication is done.
            val list: List<ResolveInfo> = mContext.getPackageManager().queryIntentActivities(mainIntent, 0)
            for (resolveInfo in list) {
                val pkgName: String = resolveInfo.activityInfo.applicationInfo.packageName
                pkgNameList.add(pkgName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pkgNameList
    }

    fun isSystemPackage(resolveInfo: ResolveInfo): Boolean {
        // The infix and binds tighter than !=, so this tests the masked system flag bit against
        // zero.
        return resolveInfo.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    fun getAppIcon(packageName: String): Drawable? {
        val packagemanager: PackageManager = mContext.getPackageManager()
        var icon: Drawable? = null
        try {
            // getApplicationInfo throws for a package that is not installed, and the catch below
            // turns that into the fallback icon.
            val applicationInformation = packagemanager.getApplicationInfo(
                packageName, 0
            )
            icon = if (applicationInformation != null) packagemanager.getApplicationIcon(applicationInformation) else ContextCompat.getDrawable(mContext,R.mipmap.ic_launcher)
        } catch (e: Exception) {
            e.printStackTrace()
            icon = ContextCompat.getDrawable(mContext,R.mipmap.ic_launcher)
        }
        return icon
    }

    fun getAppName(packageName: String): String {
        var name = ""
        val packagemanager: PackageManager = mContext.getPackageManager()
        try {
            val applicationInformation = packagemanager.getApplicationInfo(
                packageName, 0
            )
            // The label is cast to String; if the lookup or the cast throws, the empty name is
            // returned.
            if (applicationInformation != null) name = packagemanager.getApplicationLabel(applicationInformation) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return name
    }
}
