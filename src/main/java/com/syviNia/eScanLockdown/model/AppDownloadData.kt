package com.syviNia.eScanLockdown.model

/**
 * Fields start as false, zero or empty strings until filled.
 */
class AppDownloadData {
    var isPlayStore:Boolean=false
    var size:Long=0L
    var name:String=""
    var pkg:String=""
    var imagePath=""
    var apkPath=""
    var version=""
}
