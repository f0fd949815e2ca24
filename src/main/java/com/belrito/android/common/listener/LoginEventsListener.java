package com.belrito.android.common.listener;

/**
 * Results of ConnectionManager's login and logout.
 */
public interface LoginEventsListener {
    void onLoginSuccess();

    void onLoginFailed(String message);

    /**
     * Login waits for ConnectionManager.continueLogin() or cancelLogin().
     */
    void onLoginRequiresConfirmation();

    void onLogoutSuccess();

    void onXMPPConnectionUnauthorised();
}
