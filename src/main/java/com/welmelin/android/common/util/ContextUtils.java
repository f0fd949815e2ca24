/*
 * Static helpers that need a Context: a telephony check, hiding the soft keyboard, opening a new
 * SMS, and converting dimension resources and dip values to pixels. The private constructor keeps
 * the class from being instantiated.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers that need a Context.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /** True when the device can place phone (GSM/CDMA) calls. */
    public static boolean hasPhoneCapabilities(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts the same as PHONE_TYPE_NONE, so the result is false.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input manager or no view, the call does nothing instead of failing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Opens the messaging app on a new message to the number. */
    public static void sendSmsMms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        // NEW_TASK lets the activity start from a Context that is not an Activity, where Android
        // would otherwise refuse the start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int translateDimensionToPixels(Context context, int dimenResId) {
        return context.getResources().getDimensionPixelSize(dimenResId);
    }

    public static int translateDIPToPixels(Context context, double dip) {
        // Example: at density 1.5, 10 dip gives 15 px, and 3 dip gives 4.5, which Math.round turns
        // into 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip,
                context.getResources().getDisplayMetrics()));
    }
}
