/*
 * Holds the state of one call: its id, the remote parties, an integer state code, and flags for
 * mute, video, conference, FAC and direction, plus a transfer link, timestamps and a security
 * level. The constructors accept only the initial state codes 1, 2 and 4 and record the creation
 * time. startCall records the start time and sets the active code 8. The hold, remote hold, resume
 * and terminate methods overwrite the code, and isOnHold, isAccepted and isTerminated are computed
 * from whatever code is current. The conference flag makes the last-contact methods act on the
 * tail of the contact list.
 */
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.Date;
import java.util.Vector;

public class Call {

    /**
     * Marks transferTalkFirstCallId as holding no transfer; isTransferTalkFirst compares against
     * it and transformToNormalCall resets the field to it.
     */
    public static final int NO_TRANSFER_ID = -1;

    private int id;
    /**
     * In conference mode, contacts are appended in order, so the last entry is the most recently
     * added party.
     */
    private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();
    /**
     * Stays -1 only until the constructor assigns it, and the constructor accepts only 1, 2 or 4.
     */
    private volatile int state = -1;

    private boolean isMuted;
    private volatile boolean isVideo;
    private volatile boolean isConference;
    private String securityLevel = "";
    /**
     * Might be negative if transfer was not triggered.
     */
    private int transferTalkFirstCallId;

    private Date initTime;
    private Date startTime;

    private boolean isFAC;

    private boolean isOutgoing;

    /**
     * Validation runs before any field is assigned, so a bad initial state throws
     * IllegalStateException before any contact is added. isOutgoing is fixed here from the initial
     * state and no other method changes it.
     */
    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideo, int transferedCallId, boolean isFAC,
            String callSecurityLevel) {
        validateInitialCallState(state);

        this.id = id;
        addRemoteContactInfo(remoteContactInfo);
        this.state = state;
        // state 1 is the outgoing (calling) state
        this.isOutgoing = state == 1;
        this.isVideo = isVideo;
        this.transferTalkFirstCallId = transferedCallId;
        this.initTime = new Date();
        this.isFAC = isFAC;
        this.securityLevel = callSecurityLevel;
    }

    /**
     * Delegates with isFAC set to false.
     */
    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideoEnabled, int transferTalkFirstCallId,
            String callSecurityLevel) {
        this(id, remoteContactInfo, state, isVideoEnabled, transferTalkFirstCallId, false, callSecurityLevel);
    }

    /**
     * Delegates with NO_TRANSFER_ID, so isTransferTalkFirst returns false for calls built this
     * way.
     */
    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideoEnabled, String callSecurityLevel) {
        this(id, remoteContactInfo, state, isVideoEnabled, NO_TRANSFER_ID, false, callSecurityLevel);
    }

    public int getState() {
        return state;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public int getId() {
        return id;
    }

    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    /**
     * Returns null whenever the conference flag is off, even if several contacts are stored.
     */
    public ContactInfo getLastConferenceContact() {
        if (isConference) {
            return remoteContactInfosList.get(remoteContactInfosList.size() - 1);
        }
        return null;
    }

    public void addRemoteContactInfo(ContactInfo remoteContactInfo) {
        remoteContactInfosList.add(remoteContactInfo);
    }

    /**
     * Only the first contact whose default number equals phoneNumber is removed. The break stops
     * the loop right after the removal, so the for-each iterator is never advanced over the
     * changed Vector.
     */
    public void removeRemoteContactInfo(String phoneNumber) {
        for (ContactInfo contactInfo : remoteContactInfosList) {
            if (phoneNumber.equals(contactInfo.getDefaultNumber())) {
                remoteContactInfosList.remove(contactInfo);
                break;
            }
        }
    }

    public void removeLastConferenceContact() {
        if (isConference && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    public boolean isConference() {
        return isConference;
    }

    public Date getInitTime() {
        return initTime;
    }

    /**
     * startTime stays null until this runs, so getStartTime distinguishes a call that was set up
     * from one that was answered.
     */
    public void startCall() {
        startTime = new Date();
        // active
        state = 8;
    }

    public void holdCall() {
        // local hold
        state = 16;
    }

    public void remoteHoldCall() {
        // remote hold
        state = 32;
    }

    public void terminateCall() {
        // terminated
        state = 128;
    }

    public void startConference() {
        isConference = true;
    }

    /**
     * Both local hold (16) and remote hold (32) count as on hold.
     */
    public boolean isOnHold() {
        return (state == 16) || (state == 32);
    }

    public boolean isRemoteHold() {
        return state == 32;
    }

    /**
     * Returns to the active code 8 without touching startTime, so the call duration still counts
     * from the first start.
     */
    public void resumeCall() {
        state = 8;
    }

    public void muteCall() {
        isMuted = true;
    }

    public void unmuteCall() {
        isMuted = false;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isFAC() {
        return isFAC;
    }

    public boolean isTransferTalkFirst() {
        return transferTalkFirstCallId != NO_TRANSFER_ID ? true : false;
    }

    /**
     * Only the three initial codes count as not accepted. For example, an active call (8) returns
     * true, and so does a terminated call (128).
     */
    public boolean isAccepted() {
        // not yet accepted while still in one of the initial states
        return (state != 2 && state != 4
                && state != 1);
    }

    public boolean isTerminated() {
        return (state == 128);
    }

    /**
     * Used only by the constructor; later transitions are not checked.
     */
    private void validateInitialCallState(int state) {
        if ((state != 1) && (state != 2)
                && (state != 4)) {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    /**
     * Clears the transfer link, so isTransferTalkFirst returns false from then on.
     */
    public void transformToNormalCall() {
        transferTalkFirstCallId = NO_TRANSFER_ID;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }
}
