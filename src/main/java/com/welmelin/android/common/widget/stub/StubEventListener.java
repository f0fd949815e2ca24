package com.welmelin.android.common.widget.stub;

/**
 * Events from the login stub tabs to the window hosting them.
 */
public interface StubEventListener {
    void onSwitchTab(StubTabBase stubTab, int newTab, boolean initLoad);

    void onExitApp();

    void onStartLogin(String account, String password, boolean isRememberPassword, boolean isAutoSignIn);

    void onStartSignout();

    void onCancelLogin();
}
