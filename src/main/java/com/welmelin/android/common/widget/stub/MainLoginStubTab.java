/*
 * Inflates the user name and password tab, wires its controls, and hands a checked sign-in to the
 * hosting window through the listener. initData fills the fields from stored preferences. The
 * remember-password box gates the automatic sign-in box, both in initData and on every check
 * change. The change-server button either switches the window to tab 1 or is hidden when a server
 * URL is built in.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * The user name / password tab (type 0).
 */
public class MainLoginStubTab extends StubTabBase {

    /**
     * All four are bound once in the constructor, after super has inflated the stub into view, so
     * findViewById must run only after that call.
     */
    private final EditText username;
    private final EditText password;
    private final CheckBox rememberPassword;
    private final CheckBox signInAutomatically;

    public MainLoginStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo, StubEventListener listener) {
        super(activity, viewStub, userInfo, listener);
        username = (EditText) view.findViewById(R.id.login_stub_username);
        password = (EditText) view.findViewById(R.id.login_stub_password);
        rememberPassword = (CheckBox) view.findViewById(R.id.login_stub_remember_password);
        signInAutomatically = (CheckBox) view.findViewById(R.id.login_stub_sign_in_automatically);

        // Signing in automatically needs a remembered password.
        rememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Disabling alone would leave an earlier tick in place, so unchecking also clears
                // it: an unchecked remember box never leaves automatic sign-in ticked.
                signInAutomatically.setEnabled(isChecked);
                if (!isChecked) {
                    signInAutomatically.setChecked(false);
                }
            }
        });

        ((Button) view.findViewById(R.id.login_stub_sign_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // The server URL can be changed only when none is built in.
        Button changeServer = (Button) view.findViewById(R.id.login_stub_change_server);
        if (TextUtils.isEmpty(UCSharedPreference.getBuildTimeXsiURL())) {
            changeServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the window to show tab 1, the server URL tab, passing initLoad as
                    // false.
                    MainLoginStubTab.this.listener.onSwitchTab(MainLoginStubTab.this, 1, false);
                }
            });
        } else {
            // GONE also frees the space the button would take in the layout.
            changeServer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the fields from the stored sign-in data; the password only when it is remembered.
     */
    public void initData() {
        // One read of the flag drives the password, both boxes and their enabled state. For
        // example, with remember false the password is "" and the automatic box is disabled and
        // unchecked, even if automatic sign-in is still stored as true.
        boolean remember = UCSharedPreference.shouldRememberPassword();
        username.setText(UCSharedPreference.getLastLoggedInUser());
        password.setText(remember ? UCSharedPreference.getLastLoggedInPassword() : "");
        rememberPassword.setChecked(remember);
        signInAutomatically.setEnabled(remember);
        signInAutomatically.setChecked(remember && UCSharedPreference.shouldSignInAutomatically());
    }

    private void startLogin() {
        // Only the user name is trimmed, so "   " counts as empty and yields the toast. The
        // password goes on exactly as typed, spaces included.
        String user = username.getText().toString().trim();
        String pw = password.getText().toString();
        if (TextUtils.isEmpty(user)) {
            Toast.makeText(activity, R.string.login_stub_empty_username, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pw)) {
            Toast.makeText(activity, R.string.login_stub_empty_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden before the handoff, so it does not stay over whatever the window
        // shows next.
        ContextUtils.hideSoftInput(activity, password);
        listener.onStartLogin(user, pw, rememberPassword.isChecked(), signInAutomatically.isChecked());
    }
}
