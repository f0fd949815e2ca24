/*
 * Splits typed text into an optional prefix, a username and an optional domain. All parsing
 * happens once, in the constructor, and the parts never change afterwards.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

/**
 * A typed messaging id split as [prefix:]username[@domain], e.g. "sip:alice@host".
 */
public class UsernameDomainItem {

    private String prefix;
    private String username;
    private String domain;

    public UsernameDomainItem(String value) {
        username = value.trim();
        int colon = username.indexOf(':');
        int atSign = username.indexOf('@');
        // A colon separates a prefix only if it is not the first character and comes before any
        // '@'. Example: in "alice@host:5060" the colon is at 10 and the '@' at 5, so there is no
        // prefix and the domain becomes "host:5060".
        if (colon > 0 && (atSign < 0 || colon < atSign)) {
            prefix = username.substring(0, colon);
            username = username.substring(colon + 1);
        }
        // The search runs again because cutting off the prefix moved the positions. The first '@'
        // splits the text, so "sip:a@b@c" gives username "a" and domain "b@c".
        int at = username.indexOf('@');
        if (at >= 0) {
            domain = username.substring(at + 1);
            username = username.substring(0, at);
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean hasPrefix() {
        return !TextUtils.isEmpty(prefix);
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public boolean hasDomain() {
        // "alice@" leaves an empty domain, which hasDomain reports as no domain.
        return !TextUtils.isEmpty(domain);
    }
}
