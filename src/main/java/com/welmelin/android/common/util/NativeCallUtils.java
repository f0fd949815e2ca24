/*
 * Opens the native dialer with a number filled in, and reports whether the device has telephony by
 * asking the system TelephonyManager for its phone type.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Utility class for native call
 * 
 */
public class NativeCallUtils {
	/**
	 * Pre-populate the number into the native phone dialer.
	 * 
	 * @param context
	 * @param numberToCall
	 */
	public static void prepopulateNativeDialer(Context context,
			String numberToCall) {
		// Null or empty numbers do nothing. ACTION_DIAL only fills in the dialer; the user still
		// has to place the call.
		if (!TextUtils.isEmpty(numberToCall)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			String uriScheme = "tel";
			intent.setData(Uri.parse(uriScheme + ":" + numberToCall));
			context.startActivity(intent);
		}
	}

	public static boolean hasMobilePhoneFunctionality() {
		TelephonyManager telephonyManager = ((TelephonyManager) ClientCommonApplication
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
		boolean hasMobilePhone = false;
		// Any phone type other than PHONE_TYPE_NONE counts as having mobile phone support.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasMobilePhone = true;
		}
		return hasMobilePhone;
	}
}
