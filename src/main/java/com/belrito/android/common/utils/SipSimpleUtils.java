package com.belrito.android.common.utils;

import android.text.TextUtils;

/**
 * Forms of a SIP URI. For "Alice" &lt;sip:alice@host;transport=tcp&gt;: normalizeSipUri gives
 * "sip:alice@host", partialStripSipUri "alice@host" and stripSipUri "alice".
 */
public class SipSimpleUtils {

    private static final String SIP_PREFIX = "sip:";
    private static final String SIPS_PREFIX = "sips:";

    /**
     * Drops the display name, angle brackets, "sip:"/"sips:", parameters and headers. Null and
     * empty values are returned as given.
     */
    public static String partialStripSipUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }
        String result = uri.trim();
        int open = result.indexOf('<');
        if (open >= 0) {
            int close = result.indexOf('>', open);
            result = close > open ? result.substring(open + 1, close) : result.substring(open + 1);
        }
        String lower = result.toLowerCase();
        if (lower.startsWith(SIP_PREFIX)) {
            result = result.substring(SIP_PREFIX.length());
        } else if (lower.startsWith(SIPS_PREFIX)) {
            result = result.substring(SIPS_PREFIX.length());
        }
        int end = result.length();
        int semicolon = result.indexOf(';');
        int question = result.indexOf('?');
        if (semicolon >= 0) {
            end = semicolon;
        }
        if (question >= 0 && question < end) {
            end = question;
        }
        return result.substring(0, end).trim();
    }

    /**
     * The user part alone, e.g. a number.
     */
    public static String stripSipUri(String uri) {
        String result = partialStripSipUri(uri);
        if (!TextUtils.isEmpty(result)) {
            int at = result.indexOf('@');
            if (at > 0) {
                result = result.substring(0, at);
            }
        }
        return result;
    }

    /**
     * The "sip:user@host" form the SIP SIMPLE contacts and chat sessions use.
     */
    public static String normalizeSipUri(String uri) {
        String result = partialStripSipUri(uri);
        return TextUtils.isEmpty(result) ? result : SIP_PREFIX + result;
    }
}
