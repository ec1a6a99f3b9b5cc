package com.syviNia.eScanLockdown.utilities

import android.app.admin.DeviceAdminReceiver

/** The device-admin component that PolicyManager activates and checks. */
class AdminReceiver : DeviceAdminReceiver()
