/*
 * Lets the user enter the server URL and the XSI actions path in an InputDialog, which opens at
 * once from the constructor and again from the tab's button. A confirmed, non-empty URL is trimmed
 * and stored together with the trimmed path. The tab's label is then refreshed, and the window is
 * asked to start login with the sign-in data the tab was built with. Cancel only closes the dialog
 * and stores nothing.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.welmelin.android.common.widget.InputDialog;

import org.belrito.android.R;

/**
 * The server URL tab (type 1), shown when no server URL is built in. The URL and, under
 * "advanced", the XSI actions path are entered in an InputDialog; once stored, login goes on to
 * the main tab.
 */
public class ServerUrlLoginStubTab extends StubTabBase implements InputDialog.OnInputOKEventListener {

    private final TextView serverUrl;

    public ServerUrlLoginStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo, StubEventListener listener) {
        super(activity, viewStub, userInfo, listener);
        serverUrl = (TextView) view.findViewById(R.id.login_stub_server_url);
        view.findViewById(R.id.login_stub_server_url_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        // The label shows any stored URL first; the dialog then opens straight away, so the user
        // lands in it without tapping.
        showServerUrl();
        showDialog();
    }

    private void showServerUrl() {
        String url = UCSharedPreference.getServerUrl();
        // An empty or missing stored URL leaves whatever text the layout gave the label.
        if (!TextUtils.isEmpty(url)) {
            serverUrl.setText(url);
        }
    }

    private void showDialog() {
        InputDialog dialog = new InputDialog(activity, R.string.login_stub_server_url_title,
                R.string.login_stub_server_url_message);
        // Both fields are prefilled from preferences, so reopening the dialog edits the stored
        // values rather than starting blank.
        dialog.setText(UCSharedPreference.getServerUrl());
        dialog.setXsiActionsPath(UCSharedPreference.getXsiActionsPath());
        dialog.setOnInputOKEventListener(this);
        dialog.show();
    }

    @Override
    public void onInputOK(InputDialog dialog, String loginPath, String xsiActionsPath) {
        String url = loginPath.trim();
        // A URL of only spaces is rejected here too: the toast shows, the dialog stays open, and
        // nothing is stored.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, R.string.login_stub_empty_server_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is dismissed before the dialog itself goes.
        dialog.dissmissKeyboard();
        dialog.dismiss();
        UCSharedPreference.setServerUrl(url);
        UCSharedPreference.setXsiActionsPath(xsiActionsPath.trim());
        showServerUrl();
        // From this tab the window only moves on to the main tab.
        listener.onStartLogin(userInfo.getAccount(), userInfo.getPassword(),
                userInfo.getRememberPassword(), userInfo.getAutoSignin());
    }

    @Override
    public void onInputCancel(InputDialog dialog) {
        dialog.dismiss();
    }
}
