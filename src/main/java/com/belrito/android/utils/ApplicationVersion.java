package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version name of the installed application.
 */
public final class ApplicationVersion {

    private ApplicationVersion() {
    }

    /** The manifest's versionName, or "" if it can't be read. */
    public static String getApplicationVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
