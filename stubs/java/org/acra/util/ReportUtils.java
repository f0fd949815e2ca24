package org.acra.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for ACRA's ReportUtils (only getDeviceId).
 */
public final class ReportUtils {

    private ReportUtils() {
    }

    /**
     * The telephony device id, or null when there is none or the app may not read it.
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
