/*
 * Watches content changes and, on each change reported with a URI, runs policy decoding again
 * through a new PolicySetter; callbacks arrive through the Handler given, if any.
 */
package com.syviNia.eScanLockdown.model

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import com.syviNia.eScanLockdown.utilities.PolicySetter

class PolicyObserver(
    var mContext: Context,
    mHandler: Handler?,
) : ContentObserver(mHandler) {

    private val TAG = "PolicyObserver"

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)

        try {

            // A fresh PolicySetter is made for each change, and any exception is only printed, not
            // rethrown.
            val policySetter = PolicySetter(mContext)
            policySetter.decodePolicies(false)


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
