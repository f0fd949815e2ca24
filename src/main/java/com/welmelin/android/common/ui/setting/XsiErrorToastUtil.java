/*
 * Picks a string resource for an XsiException by testing its class, then shows that message as a
 * short toast. The toast is posted through a Handler on the main looper, so showToast can be
 * called from any thread. The toast appears after showToast has returned, not during the call.
 * Exceptions that match no branch get the general error text.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.android.R;

/**
 * Shows a short message for an XSI failure. Callers run on worker threads, so the toast is
 * posted to the main thread.
 */
public class XsiErrorToastUtil {

    public static void showToast(final Context context, XsiException e) {
        // The message id is worked out on the caller's thread; only that int and the context go
        // into the posted Runnable.
        final int messageId = getMessageId(e);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static int getMessageId(XsiException e) {
        // The unauthorized case is tested before the general HTTP one.
        if (e instanceof UnauthorizedXsiException) {
            return R.string.login_failed_wrong_username_and_or_password;
        } else if (e instanceof NetworkProblemException) {
            return R.string.networkerror;
        } else if (e instanceof HttpXsiException) {
            return R.string.xsi_error_server_unreachable;
        } else if (e instanceof MissingCredentialsException) {
            return R.string.xsi_error_missing_credentials;
        } else if (e instanceof XsiRequestException) {
            return R.string.xsi_error_request_refused;
        } else if (e instanceof MissingNumberException) {
            return R.string.please_enter_number;
        } else if (e instanceof NoActiveMeetMeBridgeException) {
            return R.string.cannot_connect_to_conference_bridge;
        }
        // Any other XsiException, and also null (instanceof is false for null), gets the general
        // error message.
        return R.string.error;
    }
}
