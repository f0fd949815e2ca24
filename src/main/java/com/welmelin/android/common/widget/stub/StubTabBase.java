package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

/**
 * One tab of the login window: it inflates the window's ViewStub (the layout login.xml names) and
 * reports the user's actions to the window.
 */
public abstract class StubTabBase {

    protected final Activity activity;
    protected final SigningUserInfo userInfo;
    protected final StubEventListener listener;
    protected final View view;

    public StubTabBase(Activity activity, ViewStub viewStub, SigningUserInfo userInfo, StubEventListener listener) {
        this.activity = activity;
        this.userInfo = userInfo;
        this.listener = listener;
        this.view = viewStub.inflate();
    }
}
