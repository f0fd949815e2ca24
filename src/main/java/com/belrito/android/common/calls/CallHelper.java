/*
 * Sends a request to dial a number down one of several call routes. makeVoiceCall first lets
 * feature-access codes go straight to VoIP while a mobile-network call is in progress. Next it
 * runs shouldMakeCall, which handles empty, busy and emergency numbers, and then it dispatches on
 * the option code. Call-through and callback make server requests inside AsyncTasks. VoIP and room
 * calls check the SIP connection in an AsyncTask and hand the call to SipCallManager on a new
 * thread. Every task uses the single dialog field for its progress dialog, which its onPostExecute
 * closes; when SIP is not connected, the option chooser is shown again.
 */
package com.belrito.android.common.calls;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.NativeCallUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallHelper {

    /**
     * Used for strings, dialogs, system services and startActivity, including from background
     * threads inside the tasks.
     */
    private Context ctx;
    /**
     * Each task's onPreExecute overwrites this field, and dismissProgressDialog closes whichever
     * dialog it holds at that moment.
     */
    private ProgressDialog dialog;

    public CallHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * An option outside 0 to 5 matches no case and does nothing. Option 4 opens a chooser whose
     * selection calls back into this method with the chosen code.
     */
    public void makeVoiceCall(String number, int callOption) {
        if (!handleFACWhileInMobileCall(number) && shouldMakeCall(number)) {
            // 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask, 5 video
            switch (callOption) {
                case 0:
                    handleCallThrough(number);
                    break;
                case 1:
                    handleCallBack(number);
                    break;
                case 2:
                    handleMobile(number);
                    break;
                case 3:
                    handleVoIP(number);
                    break;
                case 4:
                    handleAsk(number);
                    break;
                case 5:
                    makeVideoCall(number);
                    break;
            }
        }
    }

    /**
     * Returns true only when the number has been handled here. shouldMakeCall treats any
     * mobile-network call as busy, so this path lets a code such as "*72" reach VoIP during such a
     * call. It does this only when SIP is enabled and connected and VoIP is shown.
     */
    private boolean handleFACWhileInMobileCall(String number) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        if (app.isSipEnabled() && app.isSipConnected() && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()
                && GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
            if (isFACNumber(number)) {
                handleVoIP(number);
                return true;
            }
        }

        return false;
    }

    /**
     * For example, "*21" and "#31#" return true. Null and the empty string return false because
     * TextUtils.isEmpty covers both.
     */
    public static boolean isFACNumber(String number) {
        return !TextUtils.isEmpty(number)
                && (number.startsWith("#") || number.startsWith("*"));
    }

    /**
     * Uses the user's stored outgoing option. Nothing happens when no voicemail number is
     * configured.
     */
    public void makeVoicemailCall() {
        String voicemailNumber = ClientCommonApplication.getInstance().getUCConfiguration().getVoicemailCenterNumber();
        if (!TextUtils.isEmpty(voicemailNumber)) {
            int callOption = CallSettings.getInstance().getOutgoingCallOption();
            makeVoiceCall(voicemailNumber, callOption);
        }
    }

    /**
     * A ";" marks a room number followed by PINs. For example, "5551000;1234" goes to
     * RoomCallStartTask, while "5551000" goes to a plain VoIP call.
     */
    public void makeVideoCall(String number) {
        if (!handleFACWhileInMobileCall(number) && shouldMakeCall(number)) {
            if (number.contains(";")) {
                new RoomCallStartTask(true, number).execute();
            } else {
                new VoIPCallStartTask(true, number, isFACNumber(number)).execute();
            }
        }
    }

    /**
     * Only the final branch returns true; every other branch gives the user feedback and returns
     * false. The busy check comes before the emergency check, so an emergency number dialled while
     * busy gets the busy toast. Emergency numbers are never placed by this app. They are prefilled
     * in the native dialer when the device can make phone calls or the dialing behaviour is
     * "native-dialer"; otherwise an alert dialog activity is shown.
     */
    private boolean shouldMakeCall(String number) {

        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(ctx.getString(R.string.unknown))) {
            BackgroundToast.show(ctx, ctx.getString(R.string.please_enter_number));
        } else if (ClientCommonApplication.getInstance().getSipCallManager().hasReachedMaxNumberOfCalls()
                || GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.callisbusy));
        } else if (PhoneNumberUtils.isEmergencyNumber(number)
                || ClientCommonApplication.getInstance().getUCConfiguration().isEmergencyNumberFromConfig(number)) {
            if (ContextUtils.hasPhoneCapabilities(ctx)) {
                NativeCallUtils.prepopulateNativeDialer(ctx, number);
            } else {
                String dialingBehavior = ClientCommonApplication.getInstance().getUCConfiguration().getDialingBehavior();
                if ("native-dialer".equals(dialingBehavior)) {
                    NativeCallUtils.prepopulateNativeDialer(ctx, number);
                } else {
                    Intent emergencyDialogIntent = new Intent(ctx, DialogActivity.class);
                    emergencyDialogIntent.putExtra(
                            "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
                            "EMERGENCY_DIALOG");
                    emergencyDialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    ctx.startActivity(emergencyDialogIntent);
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Asks for the device's own number when none is stored. Saving the number through
     * setOwnPhoneNumber lets later call-throughs skip this dialog.
     */
    private void createOwnNumberDialog(final String calledParty) {
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);
        LinearLayout linearLayout = new LinearLayout(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int offsetTopBottom = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);
        linearLayout.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        linearLayout.addView(input, params);

        new ThemedAlertDialog.Builder(ctx)
                .setTitle(R.string.text_please_input_number)
                .setContentView(linearLayout)
                .setCancelable(true)
                .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String callingParty = input.getText().toString();
                        if (!TextUtils.isEmpty(callingParty)) {
                            // A leading '1' gets a '+' prefix, so "15551234567" becomes
                            // "+15551234567".
                            if (callingParty.charAt(0) == '1') {
                                callingParty = "+" + callingParty;
                            }
                            CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                            new CallThroughTask(callingParty, calledParty).execute();
                        }
                        // Close soft keyboard
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                })
                .build().show();
    }

    /**
     * Lists only the routes that settings, licensing and configuration allow. Each item's command
     * uses the same codes as the makeVoiceCall switch, so a selection goes through the FAC and
     * shouldMakeCall checks again. The mobile route is left out for feature-access codes.
     */
    private void handleAsk(final String number) {
        ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();

        CallSettings callSettings = CallSettings.getInstance();

        if (ClientCommonApplication.getInstance().isSipEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
            list.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call),
                    3));
            if (LicenseManager.getInstance().isVideoLicensed()) {
                String voicemailCenterNumber = ClientCommonApplication.getInstance().getUCConfiguration()
                        .getVoicemailCenterNumber();
                // The video entry is offered for every number but the configured voicemail
                // center number.
                if (TextUtils.isEmpty(voicemailCenterNumber) || !voicemailCenterNumber.equals(number)) {
                    list.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall), 5));
                }
            }
        }
        if (callSettings.canCallBack()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            list.add(new DialogListItem(ctx
                    .getString(R.string.callsettings_broadworks_mobility_chooser_callback),
                    1));
        }
        if (callSettings.canCallThrough()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
            list.add(new DialogListItem(ctx
                    .getString(R.string.callsettings_broadworks_mobility_chooser_callthrough),
                    0));
        }
        if (NativeCallUtils.hasMobilePhoneFunctionality()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()
                && !isFACNumber(number) && ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
            list.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_mobility_chooser_mobile),
                    2));
        }

        // With no allowed route, a toast is shown instead of an empty chooser.
        if (list.isEmpty()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.no_calling_options_available));
        } else {
            final DialogListAdapter adapter = new DialogListAdapter(ctx, list);
            ListView choicesListView = new ListView(ctx);
            choicesListView.setDivider(ctx.getResources().getDrawable(R.color.listitem_divider_color));
            choicesListView.setDividerHeight(1);
            choicesListView.setCacheColorHint(ctx.getResources().getColor(R.color.listview_background));
            choicesListView.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
            builder.setContentView(choicesListView)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            // The dialog is built before the listener is attached so the listener can capture it
            // and dismiss it after a selection.
            final ThemedAlertDialog dialog = builder.build();

            choicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int action = adapter.getItem(position).getCommand();
                    makeVoiceCall(number, action);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Call-through needs both the caller's own number and the target. When no own number is
     * stored, the dialog collects it and then starts the same task.
     */
    private void handleCallThrough(String number) {
        String callingParty = CallSettings.getInstance().getOwnPhoneNumber(ctx);
        String numberToCall = getNumberWithoutPausesAndWaits(number);
        if (TextUtils.isEmpty(numberToCall)) {
            BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
        } else {
            String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(numberToCall));
            if (!TextUtils.isEmpty(callingParty)) {
                callingParty = PhoneNumberUtils.stripSeparators(callingParty);
                if (callingParty.charAt(0) == '1') {
                    callingParty = "+" + callingParty;
                }
                new CallThroughTask(callingParty, cleanNumber).execute();
            } else {
                // Proceed to get device's number from the user
                createOwnNumberDialog(cleanNumber);
            }
        }
    }

    /**
     * Keeps the part before the first ';' and then before the first ','. For example,
     * "5551234,,99;8765" gives "5551234". An input made only of semicolons, such as ";;", splits
     * to an empty array and gives null. An input such as ",9" gives "". Callers test the result
     * with TextUtils.isEmpty, which covers both cases.
     */
    private String getNumberWithoutPausesAndWaits(String number) {
        String result = null;
        String[] numberWaitingParts = number.split(";");
        if (numberWaitingParts.length >= 1) {
            String[] numberPausedParts = numberWaitingParts[0].split(",");
            if (numberPausedParts.length >= 1) {
                result = numberPausedParts[0];
            }
        }
        return result;
    }

    /**
     * Runs no checks of its own; it is reached from makeVoiceCall after shouldMakeCall, or from
     * the FAC path, which skips it.
     */
    private void handleVoIP(String number) {
        if (number.contains(";")) { // This is room call to make user able to
            // enter meeting id and PIN of conference room
            new RoomCallStartTask(false, number).execute();
        } else {
            new VoIPCallStartTask(false, number, isFACNumber(number)).execute();
        }
    }

    /**
     * Strips the SIP URI parts and separators before building the system call intent. When no
     * dialer activity exists, a toast is shown.
     */
    private void handleMobile(String number) {
        String cleanNumber = PhoneNumberUtils
                .stripSeparators(SipSimpleUtils.partialStripSipUri(number));
        try {
            ctx.startActivity(IntentUtils.getActionCallIntent(cleanNumber));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.callsettings_broadworks_mobility_mobile_error,
                    Toast.LENGTH_LONG).show();
        }

    }

    private void handleCallBack(String calledParty) {
        new CallBackTask(calledParty).execute();
    }

    private void dismissProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the server to start a callback to the number; the result is reported by toast from the
     * worker thread.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {
        private String number;

        public CallBackTask(String number) {
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx
                    .getString(R.string.callsettings_broadworks_mobility_callback_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Applies the same pause/wait and separator stripping as call-through, but on the
            // background thread.
            String numberToCall = getNumberWithoutPausesAndWaits(number);
            if (TextUtils.isEmpty(numberToCall)) {
                BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            } else {
                String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(numberToCall));
                try {
                    ClientCommonApplication app = ClientCommonApplication.getInstance();
                    app.createXsiRequestManager().startNewCallbackServiceRequest(cleanNumber);
                    BackgroundToast.show(ctx,
                            ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                } catch (XsiException e) {
                    BackgroundToast.show(ctx,
                            ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * The server returns the real number to dial for the call-through, and the native call intent
     * is started from the background thread.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx
                    .getString(R.string.callsettings_broadworks_mobility_callthrough_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                String realNumber = app.createXsiRequestManager().getCallingPartyNumberRequest(
                        callingParty, calledParty);
                try {
                    ctx.startActivity(IntentUtils.getActionCallIntent(realNumber));
                } catch (ActivityNotFoundException e) {
                    BackgroundToast
                            .show(ctx, ctx.getString(R.string.feature_not_supported));
                }
            } catch (XsiException e) {
                BackgroundToast.show(ctx,
                        ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * doInBackground only checks the SIP connection and starts a thread for the call. The progress
     * dialog therefore closes after that check, not after the call is set up.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {
        private String number;
        private boolean isVideo;
        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, String number, boolean isFAC) {
            this.number = number;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.please_wait),
                    true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSipConnected = ClientCommonApplication.getInstance().isSipConnected();
            if (isSipConnected) {
                new Thread("OnOutgoingCallThread") {
                    public void run() {
                        SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
                        String sipUri = ContactUtils.createSipUriWithDefaultDomain(ctx, number);
                        sipCallManager.onOutgoingCall(isVideo, sipUri, isFAC);
                    };
                }.start();
            }
            return isSipConnected;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected) {
            dismissProgressDialog();
            if (!isSipConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                // Falls back to the chooser so the user can pick another route. That list depends
                // on SIP being enabled, not connected, so VoIP may still appear in it.
                handleAsk(number);
            }
        }

    }

    /**
     * Splits the number on ';' into a room number and the PINs in order. For example,
     * "5551000;1234;99" gives room "5551000" and PINs ["1234", "99"].
     */
    private class RoomCallStartTask extends AsyncTask<Void, Void, Boolean> {
        private String number;
        private boolean isVideo;

        public RoomCallStartTask(boolean isVideo, String number) {
            this.number = number;
            this.isVideo = isVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.please_wait),
                    true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSipConnected = ClientCommonApplication.getInstance().isSipConnected();
            if (isSipConnected) {
                new Thread("RoomCallStartThread") {
                    public void run() {
                        SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
                        String[] numberParts = number.split(";");
                        // Only an input of nothing but semicolons, such as ";", splits to an empty
                        // array and reaches this failure toast.
                        if (numberParts.length < 1) {
                            BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
                        } else {
                            String roomCallNumber = numberParts[0];
                            ArrayList<String> pinsList = new ArrayList<String>();
                            for (int i = 1; i < numberParts.length; i++) {
                                pinsList.add(numberParts[i]);
                            }
                            String sipUri = ContactUtils.createSipUriWithDefaultDomain(ctx, roomCallNumber);
                            sipCallManager.onRoomOutgoingCall(isVideo, sipUri, pinsList);
                        }
                    };
                }.start();
            }
            return isSipConnected;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected) {
            dismissProgressDialog();
            // Same fallback as the VoIP task: the connection-lost toast is followed by the route
            // chooser.
            if (!isSipConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                handleAsk(number);
            }
        }

    }
}
