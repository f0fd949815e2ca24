/*
 * Shows one call log entry with its call buttons. onCreate reads the CallLogInfo extra and closes
 * when it is missing or the user is not logged in. Otherwise initView fills the name, number, type
 * and time and decides which call buttons are visible. Button clicks call the stored number
 * through CallHelper. onResume closes the screen again if the user has logged out meanwhile.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.text.DateFormat;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Details of one call log entry: name, number, type and time, with voice and video call buttons.
 */
public class ViewCallLogContactActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Intent extra holding the {@link CallLogInfo} to display.
     */
    private static final String EXTRA_FROM = "com.belrito.android.common.activity.EXTRA_FROM";

    private final String TAG = Log.getTagUI(ViewCallLogContactActivity.class);

    private CallLogInfo callLogInfo;

    private Button voiceCallButton;

    private Button videoCallButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.contextmenu_call_log_details);

        callLogInfo = (CallLogInfo) getIntent().getSerializableExtra(EXTRA_FROM);
        // Checked before setContentView, so a screen that closes at once never inflates its
        // layout.
        if (!ClientCommonApplication.getInstance().isLoggedIn() || callLogInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.call_log_contact);
        initView();
    }

    private void initView() {
        Log.i(TAG, "initView()#started");
        ((TextView) findViewById(R.id.call_log_contact_name)).setText(callLogInfo.getName());
        ((TextView) findViewById(R.id.call_log_contact_number)).setText(callLogInfo.getNumber());

        ImageView typeIcon = (ImageView) findViewById(R.id.call_log_contact_type_icon);
        TextView typeText = (TextView) findViewById(R.id.call_log_contact_type);
        // Missed is tested before placed; an entry that is neither is shown as received.
        if (callLogInfo.isMissed()) {
            typeIcon.setImageResource(R.drawable.missed);
            typeText.setText(R.string.call_log_filter_missed);
        } else if (callLogInfo.isPlaced()) {
            typeIcon.setImageResource(R.drawable.outgoing);
            typeText.setText(R.string.call_log_filter_placed);
        } else {
            typeIcon.setImageResource(R.drawable.incoming);
            typeText.setText(R.string.call_log_filter_received);
        }
        // With no time, the time view keeps whatever text the layout gives it.
        if (callLogInfo.getTime() != null) {
            ((TextView) findViewById(R.id.call_log_contact_time)).setText(
                    DateFormat.getDateTimeInstance().format(callLogInfo.getTime()));
        }

        voiceCallButton = (Button) findViewById(R.id.call_log_contact_voice_call);
        videoCallButton = (Button) findViewById(R.id.call_log_contact_video_call);
        voiceCallButton.setText(R.string.contextmenu_voicecall);
        videoCallButton.setText(R.string.contextmenu_videocall);
        voiceCallButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);

        // As in the call log list: calls are offered only for a number that can be dialled, and
        // video only with the video licence.
        String number = callLogInfo.getNumber();
        // The null test comes first because isGlobalPhoneNumber is only reached for a real string;
        // a value containing letters fails that check and hides both buttons.
        boolean canCall = number != null && PhoneNumberUtils.isGlobalPhoneNumber(number);
        voiceCallButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
        videoCallButton.setVisibility(canCall && LicenseManager.getInstance().isVideoLicensed()
                ? View.VISIBLE : View.GONE);
        Log.i(TAG, "initView()#finished");
    }

    @Override
    public void onClick(View view) {
        // A new CallHelper is made for each click; the voice call passes the configured outgoing
        // call option and the video call passes only the number.
        CallHelper callHelper = new CallHelper(this);
        if (view == voiceCallButton) {
            callHelper.makeVoiceCall(callLogInfo.getNumber(), CallSettings.getInstance().getOutgoingCallOption());
        } else if (view == videoCallButton) {
            callHelper.makeVideoCall(callLogInfo.getNumber());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This catches a logout that happened while the activity was in the background.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            finish();
        }
    }
}
