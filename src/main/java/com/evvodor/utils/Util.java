/*
 * Checks whether the Play Store package is installed, using SDKAgent.context, which must be set
 * before hasGP runs.
 */
package com.evvodor.utils;

import android.content.pm.PackageManager;

import com.evvodor.SDKAgent;

public class Util {

    /** Whether Google Play is installed on this device. */
    public static boolean hasGP() {
        try {
            SDKAgent.context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
