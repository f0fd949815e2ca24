package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Builds the User-Agent sent with every XSI request: application name and version, then the
 * Android release and the device model.
 */
public class HttpUserAgent {

	public static String getUserAgentString(Context ctx) {
		String name = ctx.getPackageName();
		String version = "";
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			CharSequence label = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
			if (label != null) {
				name = label.toString().replace(' ', '_');
			}
			version = info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			// name and version stay as far as they were found
		}
		return name + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
