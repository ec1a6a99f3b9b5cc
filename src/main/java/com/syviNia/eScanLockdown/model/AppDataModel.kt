/*
 * Mutable holder for one app's icon, label, package name and installed flag.
 */
package com.syviNia.eScanLockdown.model

import android.graphics.drawable.Drawable

class AppDataModel() {
    var icon: Drawable? = null
    var name: CharSequence?=null
    var packageName:CharSequence?=null
    var isInstalled:Boolean?=false
}
