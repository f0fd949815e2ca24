/*
 * Handles a CALL_PRIVILEGED intent without showing any UI. It takes the dialed number from the
 * intent, strips separators, marks the call as video if a "videocall" extra is present, and passes
 * the call to LauncherActivity. The activity finishes on every path, including a null intent,
 * another action, a missing URI or an empty number.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

public class BelritoNativeActivity extends Activity {

    private static final String TAG = "BelriToNativeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "BelriToNativeActivity onCreate  intent=" + getIntent());

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String action = intent.getAction();
        if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {

            Uri uri = intent.getData();
            if (uri == null) {
                finish();
                return;
            }
            String phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
            // fall back to the part of the uri after the scheme
            if (TextUtils.isEmpty(phoneNumber)) {
                String uriString = uri.toString();
                // If the intent yields no number, everything after the first colon is used; for
                // example "tel:12 34" gives "12 34". With no colon, indexOf returns -1 and the
                // whole string is kept.
                phoneNumber = uriString.substring(uriString.indexOf(":") + 1);
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                // Removes non-dialable characters, so "(12) 34-56" becomes "123456".
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

                Log.v(TAG, "BelriToNativeActivity onCreate  phoneNumber:::" + phoneNumber);

                boolean isVideocall = false;

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Only the extra's presence matters: any non-null value, even false, makes the
                    // call a video call.
                    Object vioceObj = bundle.get("videocall");
                    if (vioceObj != null) {
                        isVideocall = true;
                    }
                }

                onStartCall(phoneNumber, isVideocall);

            }
        }
        finish();
    }


    private void onStartCall(String dialString, boolean videocall){
    
        ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
         Intent myintent =  IntentUtils.createSingleTopActivityIntent(clientApplication, LauncherActivity.class);
         // The relayed intent keeps the CALL_PRIVILEGED action and carries the cleaned number as
         // an extra; the video extra is added only when set.
         myintent.setAction("android.intent.action.CALL_PRIVILEGED");
         myintent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", dialString);
         if (videocall) {
             myintent.putExtra("videocall", true);
         }
         startActivity(myintent);
    }    
}
