/*
 * Builds the ComponentName of AdminReceiver once, in the constructor, and pairs it with the system
 * DevicePolicyManager. Callers can then ask whether that receiver is an active device admin and
 * get the same component for other policy calls.
 */
package com.syviNia.eScanLockdown.utilities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Answers whether this app's device-admin receiver (AdminReceiver) is active.
 */
public class PolicyManager {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public PolicyManager(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }
}
