/*
 * Keeps the user's own My Room conference details in step between the app configuration, the XSI
 * conference service, the user's XMPP vCard and private storage, and the chat manager.
 * populateMyRoomData is the entry point: it either clears everything, resolves the room over XSI,
 * or asks XMPP private storage for a saved bridge and waits for onMyRoomCallBridgeChanged. Each
 * path that succeeds ends the same way: it caches the room data, writes the public number to the
 * vCard and sets the private number as the chat manager's own call id. The vCard call id and the
 * cached room are shared state that populateMyRoomData sets before the other public methods use
 * them.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class is managing the data of own My Room.
 * 
 */
public class MyRoomDataManager implements MyRoomCallBridgeChangeListener {
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Stays empty until populateMyRoomData runs with My Room enabled, so vCard updates made before
     * that use an empty call id.
     */
    private String vCardCallId = "";
    /**
     * Null until a room is resolved, and reset to null on the non-autodetect path while stored
     * bridge data is awaited.
     */
    private MeetMeConferenceRoomData myRoomBridge;

    /**
     * Populates data for own My Room.
     * 
     * @param myRoomId My Room id from vCard.
     * @param vCardCallId Call Id from vCard.
     */
    public void populateMyRoomData(String myRoomId, String vCardCallId) {
        // With My Room disabled, the room id, room number and own call id are all cleared and
        // nothing is stored.
        if (!app.getUCConfiguration().isMyRoomEnabled()) {
            disableMyRoom(myRoomId, vCardCallId);
        } else {
            this.vCardCallId = vCardCallId;
            if (myRoomId != null) {
                MockMSRPChatManager.getInstance().setOwnRoomId(myRoomId);
            }
            // Autodetect asks the conference service for the room; otherwise the room comes from
            // bridge data saved in XMPP private storage.
            if (app.getUCConfiguration().shouldAutodetectMyRoomConference()) {
                try {
                    setMyRoomData(vCardCallId);
                } catch (XsiException e) {
                    // A failed lookup still falls through to storing an autoprovisioned bridge, so
                    // private storage reflects the mode rather than the lookup result.
                    handleXsiException(e, vCardCallId);
                }

                MyRoomCallBridge callBridge = new MyRoomCallBridge();
                callBridge.setAutoprovisioned(true);
                app.getXmppManager().setCallBridgePrivateStorageData(callBridge);
            } else {
                // Clears the stale call id first, so the chat manager has none until stored bridge
                // data arrives.
                MockMSRPChatManager.getInstance().setOwnCallId("");
                myRoomBridge = null;
                // Passes this manager as the listener so onMyRoomCallBridgeChanged can receive the
                // stored bridge.
                app.getXmppManager().getCallBridgePrivateStorageData(this);
            }
        }
    }

    public MeetMeConferenceRoomData getMyRoomBridgeData() {
        return myRoomBridge;
    }

    /**
     * Populates My Room bridge data to own vCard and saves it locally.
     * 
     * @param dialInNumber My Room dial in number.
     * @param conferenceId My Room conference Id.
     * @param moderatorPin My Room moderator Pin.
     * @param securityPin My Room security Pin.
     */
    public void updateMyRoomBridgeData(String dialInNumber, String conferenceId, String moderatorPin, String securityPin) {
        // Saves the entered values to private storage first, then builds the same in-memory room
        // that onMyRoomCallBridgeChanged builds.
        MyRoomCallBridge callBridge = new MyRoomCallBridge();
        callBridge.setDial(dialInNumber);
        callBridge.setConfId(conferenceId);
        callBridge.setModeratorPin(moderatorPin);
        callBridge.setSecurityPin(securityPin);
        app.getXmppManager().setCallBridgePrivateStorageData(callBridge);
        // The dial-in number fills all three number slots of the bridge data.
        MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(callBridge.getDial(), "", callBridge.getDial(), callBridge.getDial(), "", true);
        myRoomBridge = new MeetMeConferenceRoomData(bridgeData, callBridge.getConfId(), "MyRoom", "", true, "", "");
        myRoomBridge.setModeratorPin(callBridge.getModeratorPin());
        myRoomBridge.setSecurityPin(callBridge.getSecurityPin());
        String publicRoomNumber = myRoomBridge.getPublicConferenceNumber();
        String privateRoomNumber = myRoomBridge.getOwnPrivateConferenceNumber();

        // Uses the vCard call id cached by populateMyRoomData, so that method should be called
        // first.
        app.getXmppManager().updateOwnMyRoomNumber(vCardCallId, publicRoomNumber);
        MockMSRPChatManager.getInstance().setOwnCallId(privateRoomNumber);
        MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
    }

    @Override
    public void onMyRoomCallBridgeChanged(MyRoomCallBridge callBridge) {
        String publicRoomNumber, privateRoomNumber;
        // Unpopulated bridge data is ignored, leaving the cached room and numbers as they were.
        if (callBridge.isPopulated()) {
            MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(callBridge.getDial(), "", callBridge.getDial(), callBridge.getDial(), "", true);
            myRoomBridge = new MeetMeConferenceRoomData(bridgeData, callBridge.getConfId(), "MyRoom", "", true, "", "");
            myRoomBridge.setModeratorPin(callBridge.getModeratorPin());
            myRoomBridge.setSecurityPin(callBridge.getSecurityPin());
            publicRoomNumber = myRoomBridge.getPublicConferenceNumber();
            privateRoomNumber = myRoomBridge.getOwnPrivateConferenceNumber();

            app.getXmppManager().updateOwnMyRoomNumber(vCardCallId, publicRoomNumber);
            MockMSRPChatManager.getInstance().setOwnCallId(privateRoomNumber);
            MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
        }
    }

    private void setMyRoomData(String vCardCallId) throws XsiException {
        String defaultBridge = app.getUCConfiguration().getMyRoomDefaultBridge();
        String conferenceName = app.getUCConfiguration().getMyRoomConferenceTitle();
        XsiRequestManager xsiRequestManager = app.createXsiRequestManager();
        MeetMeConferenceRoomData meetMeConferenceRoomData;
        // An empty configured default bridge picks the overloads that name only the conference
        // title.
        if (TextUtils.isEmpty(defaultBridge)) {
            meetMeConferenceRoomData = xsiRequestManager.getMeetMeConferenceRoomData(conferenceName);
        } else {
            meetMeConferenceRoomData = xsiRequestManager.getMeetMeConferenceRoomData(conferenceName, defaultBridge);
        }
        // No existing room means one is created; a null creation result becomes an exception so
        // that handleXsiException deals with it.
        if (meetMeConferenceRoomData == null) {
            if (TextUtils.isEmpty(defaultBridge)) {
                meetMeConferenceRoomData = xsiRequestManager.setMeetMeConferenceRoomData(conferenceName);
            } else {
                meetMeConferenceRoomData = xsiRequestManager.setMeetMeConferenceRoomData(conferenceName, defaultBridge);
            }
            if (meetMeConferenceRoomData == null) {
                throw new NetworkProblemException();
            }
        } else if (!meetMeConferenceRoomData.isActive()) {
            // An existing but inactive room is activated before use; if activation throws, the
            // cached room is left unchanged.
            xsiRequestManager.activateMeetMeConference(meetMeConferenceRoomData);
        }

        myRoomBridge = meetMeConferenceRoomData;
        String publicRoomNumber = meetMeConferenceRoomData.getPublicConferenceNumber();
        String privateRoomNumber = meetMeConferenceRoomData.getOwnPrivateConferenceNumber();

        app.getXmppManager().updateOwnMyRoomNumber(vCardCallId, publicRoomNumber);
        MockMSRPChatManager.getInstance().setOwnCallId(privateRoomNumber);
        MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
    }

    private void handleXsiException(XsiException e, String vCardCallId) {
        // With no active bridge the conference number is cleared; any other XSI failure falls back
        // to the vCard call id as the own call id.
        if (e instanceof NoActiveMeetMeBridgeException) {
            disableMyRoomConference(vCardCallId);
        } else {
            MockMSRPChatManager.getInstance().setOwnCallId(vCardCallId);
        }
    }

    private void disableMyRoom(String myRoomId, String vCardCallId) {
        // Clears the room id in the vCard and the chat manager, then clears the conference number
        // and the own call id.
        app.getXmppManager().updateOwnMyRoomId(myRoomId, "");
        MockMSRPChatManager.getInstance().setOwnRoomId("");
        disableMyRoomConference(vCardCallId);
    }

    private void disableMyRoomConference(String vCardCallId) {
        app.getXmppManager().updateOwnMyRoomNumber(vCardCallId, "");
        MockMSRPChatManager.getInstance().setOwnCallId("");
    }
}
