/*
 * The progress page of the login window, built from a ViewStub by StubTabBase. setStubTabType sets
 * the text and decides whether the cancel button shows. A tap on cancel is passed to the
 * listener's onCancelLogin.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * The progress tab: signing in (4, can be cancelled), signing out (5) or cancelling (6).
 */
public class LoginSpinnerStubTab extends StubTabBase {

    private final TextView text;
    private final View cancel;

    public LoginSpinnerStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo, StubEventListener listener) {
        super(activity, viewStub, userInfo, listener);
        // This runs after the base constructor, which must already have set view for these lookups
        // to work.
        text = (TextView) view.findViewById(R.id.login_stub_spinner_text);
        cancel = view.findViewById(R.id.login_stub_spinner_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginSpinnerStubTab.this.listener.onCancelLogin();
            }
        });
    }

    public void setStubTabType(int type) {
        // Any type other than 5 or 6 shows the signing-in text, but only type 4 also shows cancel;
        // type 7, for example, shows signing in with no cancel button.
        if (type == 5) {
            text.setText(R.string.login_stub_signing_out);
        } else if (type == 6) {
            text.setText(R.string.login_stub_cancelling);
        } else {
            text.setText(R.string.login_stub_signing_in);
        }
        cancel.setVisibility(type == 4 ? View.VISIBLE : View.GONE);
    }
}
