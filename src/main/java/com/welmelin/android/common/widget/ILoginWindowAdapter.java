package com.welmelin.android.common.widget;

import android.view.View;

/**
 * What the login activity asks of its login window.
 */
public interface ILoginWindowAdapter {
    View getView();

    void showSignOutPage();

    void showLoginPage();

    void changeLoginView();

    /**
     * @return true if the host may go on with the back action
     */
    boolean onBeforeGoBack();
}
