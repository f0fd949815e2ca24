/*
 * Value holder for a contact's presence, whose mode, type, resource and free text
 * updateContactPresence writes into the contacts table for the held user id. It can be filled
 * through setters or copied from a SipSimpleContactData. Free text is never returned as null.
 */
package com.belrito.android.sipsimple;

public class SipSimplePresence {

    private String userId;

    /**
     * Only set through setAvatar; the constructor from contact data leaves it null and the
     * presence update does not write it.
     */
    private String avatar;

    private String presenceMode;

    private String presenceType;

    private String presenceResource;

    private String freeText;

    public SipSimplePresence() {
    }

    /**
     * Constructor of SipSimplePresence using existing SipSimpleContactData.
     * 
     * @param data
     *            - SipSimpleContactData instance.
     */
    public SipSimplePresence(SipSimpleContactData data) {

        // Copies the user id and the four presence fields only; avatar is not taken from the
        // contact data.
        this.userId = data.getUserId();
        this.presenceMode = data.getPresenceMode();
        this.presenceType = data.getPresenceType();
        this.presenceResource = data.getPresenceResource();
        this.freeText = data.getFreeText();
    }

    public String getPresenceMode() {
        return presenceMode;
    }

    public void setPresenceMode(String presenceMode) {
        this.presenceMode = presenceMode;
    }

    public String getPresenceType() {
        return presenceType;
    }

    public void setPresenceType(String presenceType) {
        this.presenceType = presenceType;
    }

    public String getPresenceResource() {
        return presenceResource;
    }

    public void setPresenceResource(String presenceResource) {
        this.presenceResource = presenceResource;
    }

    public String getFreeText() {
        // Null maps to an empty string, so updateContactPresence stores an empty string rather
        // than NULL when no free text was set.
        if (freeText != null) {
            return freeText;
        }
        else {
            return "";
        }
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
