/*
 * Hosts the login screen: it inflates a layout holding three ViewStubs and, through switchStub(),
 * shows the one that matches the current tab type while hiding the others. Each stub-tab object is
 * created the first time its type is requested. The stub tabs call back through StubEventListener
 * to switch tabs, start or cancel a login, or exit, and those requests are forwarded to the
 * OnLoginEventListener given at construction. currentTabType is the shared state that
 * onStartLogin() and onBeforeGoBack() branch on. When auto-login applies, init() shows no tab and
 * instead posts a message whose handler starts the login.
 */
package com.welmelin.android.common.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.stub.LoginSpinnerStubTab;
import com.welmelin.android.common.widget.stub.MainLoginStubTab;
import com.welmelin.android.common.widget.stub.ServerUrlLoginStubTab;
import com.welmelin.android.common.widget.stub.SigningUserInfo;
import com.welmelin.android.common.widget.stub.StubEventListener;
import com.welmelin.android.common.widget.stub.StubTabBase;

import org.belrito.android.R;

/**
 * Login view hosting the different login tabs.
 *
 * Tab types: 0 = main login, 1 = server URL (DMGMT) login,
 * 4, 5, 6 = signing in / signing out / cancelling progress.
 *
 * @see OnLoginEventListener
 */
public class LoginWindow extends LinearLayout implements ILoginWindowAdapter, StubEventListener {

    /**
     * getClass() yields the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    protected Activity parentActivity;

    protected View mainView;
    private int currentTabType;

    private ViewStub dmgmtLoginViewStub;
    private ViewStub mainLoginViewStub;
    private ViewStub loginSigningViewStub;

    private StubTabBase dmgmtLoginStubTab;
    private MainLoginStubTab mainLoginStubTab;
    protected LoginSpinnerStubTab loginSigningStubTab;

    private SigningUserInfo currentUserInfo;

    private static final int MSG_AUTOLOGIN = 0;

    protected OnLoginEventListener onloginListener;

    /**
     * The default Handler binds to the looper of the constructing thread, so the auto-login runs
     * after the constructor has returned. currentTabType is still 0 at that point, so
     * onStartLogin() switches to tab 4 and forwards the stored account and password with remember
     * and auto-sign-in both set to true.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
              case MSG_AUTOLOGIN:
                onStartLogin(currentUserInfo.getAccount(), currentUserInfo.getPassword(), true, true);
                break;
              default:
                break;
            }
        }
    };

    /**
     * Construct the LoginWindow and show the login window
     *
     * @param parentActivity the activity hosting this window
     * @param loginListener the login listener
     * @param stubTabType login window openning tab type
     */
    public LoginWindow(Activity parentActivity, OnLoginEventListener loginListener, int stubTabType)
    {
        super(parentActivity);
        this.onloginListener = loginListener;
        this.parentActivity = parentActivity;
        init(stubTabType, false);
    }

    /**
     * Construct the LoginWindow and decide if we want to sign in automatically
     *
     * @param parentActivity the activity hosting this window
     * @param loginListener the login listener
     * @param autoLogin should do auto login
     */
    public LoginWindow(Activity parentActivity, OnLoginEventListener loginListener, boolean autoLogin)
    {
        super(parentActivity);
        this.onloginListener = loginListener;
        this.parentActivity = parentActivity;

        // With no build-time XSI URL the server URL tab (1) opens first; otherwise the main login
        // tab (0) opens.
        if (TextUtils.isEmpty(UCSharedPreference.getBuildTimeXsiURL())) {
            init(1, autoLogin);
            Log.v(TAG, "LoginWindow isDMGMTFeatureEnabled");
        } else {
            Log.v(TAG, "LoginWindow else isDMGMTFeatureEnabled");
            init(0, autoLogin);
        }
    }

    /**
     * Construct the LoginWindow
     *
     * @param parentActivity the activity hosting this window
     * @param loginListener the login listener
     */
    public LoginWindow(Activity parentActivity, OnLoginEventListener loginListener)
    {
        this(parentActivity, loginListener, 0);
    }

    @Override
    public View getView()
    {
        return this;
    }

    protected void init(int stubTabType, boolean autoLogin)
    {
        // Inflates into this view, so mainView is this LinearLayout with the layout's children
        // attached.
        mainView = inflate(getContext(), R.layout.login, this);
        dmgmtLoginViewStub = (ViewStub) mainView.findViewById(R.id.dmgmt_loginstub_input);
        mainLoginViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_input);
        loginSigningViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_signing);

        final String lastLoggedInUser = UCSharedPreference.getLastLoggedInUser();

        currentUserInfo = new SigningUserInfo(lastLoggedInUser,
                UCSharedPreference.getLastLoggedInPassword(),
                UCSharedPreference.shouldRememberPassword(),
                UCSharedPreference.shouldSignInAutomatically());

        // Auto-login needs all three conditions: the caller's flag, stored credentials and the
        // stored auto-sign-in preference. If any one is missing, the requested tab is shown
        // instead.
        if (autoLogin && currentUserInfo.hasCredentials() && currentUserInfo.getAutoSignin() == true) {
            mHandler.sendEmptyMessage(MSG_AUTOLOGIN);
        } else {
            switchStub(stubTabType, true);
        }
    }

    /**
     * Visibility is set only for stubs whose tab object already exists, so when a type is shown
     * for the first time, its tab is created below and its stub's visibility is left as this
     * method found it. Tab 0 reloads its data on every switch, tab 1 is created once and kept as
     * is, and tabs 4, 5 and 6 share one spinner tab whose mode is set each time. Any other type
     * hides every existing tab and creates nothing.
     */
    private void switchStub(int type, boolean initLoad)
    {
        currentTabType = type;

        if ((null != dmgmtLoginStubTab) && (null != dmgmtLoginViewStub)) {
            dmgmtLoginViewStub.setVisibility(1 == type ? VISIBLE : GONE);
        }

        if (null != mainLoginStubTab) {
            mainLoginViewStub.setVisibility(0 == type ? VISIBLE : GONE);
        }

        if (null != loginSigningStubTab) {
            loginSigningViewStub.setVisibility(
                    (4 == type || 5 == type || 6 == type) ?
                            VISIBLE : GONE);
        }

        if (0 == type) {
            if (null == mainLoginStubTab) {
                mainLoginStubTab = new MainLoginStubTab(parentActivity, mainLoginViewStub, currentUserInfo, this);
            }

            mainLoginStubTab.initData();
        } else if (1 == type) {
            if (null == dmgmtLoginStubTab) {
                dmgmtLoginStubTab = new ServerUrlLoginStubTab(parentActivity, dmgmtLoginViewStub, currentUserInfo, this);
            }
        } else if ((4 == type) || (5 == type) || (6 == type)) {
            if (null == loginSigningStubTab) {
                loginSigningStubTab = new LoginSpinnerStubTab(parentActivity, loginSigningViewStub, currentUserInfo, this);
            }
            loginSigningStubTab.setStubTabType(type);
        }
    }

    @Override
    public void showSignOutPage()
    {
        switchStub(5, false);
        loginSigningStubTab.setStubTabType(5);
    }

    @Override
    public void showLoginPage()
    {
        switchStub(0, false);
    }

    @Override
    public void changeLoginView()
    {
    }

    /**
     * Reached both from the back key during tab 4 and from a cancel request sent by a stub tab;
     * the view moves to tab 6 whether or not a listener is set.
     */
    private void startCanceLogin()
    {
        switchStub(6, false);
        if (null != onloginListener) {
            onloginListener.onCancelLogin();
        }
    }

    /**
     * Returns true, letting the caller go back, only outside tabs 4, 5 and 6. During a login (4),
     * back starts a cancel, which switches to tab 6 and returns false; while signing out or
     * cancelling (5 or 6), back is swallowed.
     */
    @Override
    public boolean onBeforeGoBack()
    {
        boolean bDoNext = false;
        if (4 == currentTabType) {
            startCanceLogin();
        } else if (5 != currentTabType &&
                6 != currentTabType) {
            bDoNext = true;
        }

        return bDoNext;
    }

    @Override
    public void onSwitchTab(StubTabBase stubTab, int newTab, boolean initLoad)
    {
        switchStub(newTab, initLoad);
    }

    @Override
    public void onExitApp()
    {
        // Finishes the hosting activity directly instead of going through the login listener.
        parentActivity.finish();
    }

    @Override
    public void onStartLogin(String mAccount, String mPassword, boolean mIsRememberPsw, boolean mIsAutoSignIn)
    {
        // A request from the server URL tab (1) only moves to the main login tab and does not log
        // in. From tab 0 the spinner (4) is shown before the request is forwarded. A second
        // request that arrives while in tab 4, 5 or 6 matches neither branch and is dropped.
        if (1 == currentTabType) {
            switchStub(0, true);
        } else if (0 == currentTabType) {
            switchStub(4, false);
            if (null != onloginListener) {
                onloginListener.onStartLogin(mAccount, mPassword, mIsRememberPsw, mIsAutoSignIn);
            }
        }
    }

    @Override
    public void onStartSignout()
    {
        if (null != onloginListener) {
            onloginListener.onStartSignout();
        }
    }

    @Override
    public void onCancelLogin()
    {
        startCanceLogin();
    }
}
