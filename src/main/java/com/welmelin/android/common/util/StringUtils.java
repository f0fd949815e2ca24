package com.welmelin.android.common.util;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$");
    // sip:user@host[:port], the scheme being optional
    private static final Pattern SIP_URI = Pattern.compile("^(sips?:)?[\\w.!~*'()&=+$,;?/%-]+@[\\w.-]+(:\\d+)?$");

    private StringUtils() {
    }

    /** The index of value among the items; 0, the first item, when it is not there. */
    public static int indexof(CharSequence[] items, String value) {
        if (items != null && value != null) {
            for (int i = 0; i < items.length; i++) {
                if (value.equals(String.valueOf(items[i]))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isMatchEMail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isMatchSipUri(String s) {
        return s != null && SIP_URI.matcher(s).matches();
    }
}
