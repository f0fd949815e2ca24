/*
 * Immutable holder for an account, a password and the two sign-in flags, handed to each tab
 * through its constructor. hasCredentials is true only when both account and password are
 * non-empty, so null or "" in either one gives false.
 */
package com.welmelin.android.common.widget.stub;

import android.text.TextUtils;

/**
 * The stored sign-in data the login tabs start from.
 */
public class SigningUserInfo {
    private final String account;
    private final String password;
    private final boolean rememberPassword;
    private final boolean autoSignin;

    public SigningUserInfo(String account, String password, boolean rememberPassword, boolean autoSignin) {
        this.account = account;
        this.password = password;
        this.rememberPassword = rememberPassword;
        this.autoSignin = autoSignin;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public boolean getRememberPassword() {
        return rememberPassword;
    }

    public boolean getAutoSignin() {
        return autoSignin;
    }

    public boolean hasCredentials() {
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
    }
}
