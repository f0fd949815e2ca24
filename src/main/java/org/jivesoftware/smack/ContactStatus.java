/*
 * Integer codes for contact presence states, held as interface fields, which are implicitly
 * public, static and final, so implementing classes can use them unqualified.
 */
package org.jivesoftware.smack;

public interface ContactStatus {
    public static final int CONTACT_STATUS_ON_MOBILE = -10;

    public static final int CONTACT_STATUS_AT_DESC = -20;

    /**
     * Zero splits the codes: mobile, at-desk, away, invisible and offline are negative, while
     * meeting, call, busy and do-not-disturb are positive.
     */
    public static final int CONTACT_STATUS_ONLINE = 0;

    public static final int CONTACT_STATUS_AWAY = -30;

    public static final int CONTACT_STATUS_BUSY = 100;

    /**
     * Each IM code is two below its base code: 98 here against 100 for busy.
     */
    public static final int CONTACT_STATUS_BUSY_IM = 98;

    public static final int CONTACT_STATUS_DND_ALL = 110;

    public static final int CONTACT_STATUS_DND_SELF = 108;

    public static final int CONTACT_STATUS_IN_CALL = 80;

    public static final int CONTACT_STATUS_IN_CALL_IM = 78;

    public static final int CONTACT_STATUS_IN_MEETING = 60;

    public static final int CONTACT_STATUS_IN_MEETING_IM = 58;

    public static final int CONTACT_STATUS_OFFLINE = -1000;

    public static final int CONTACT_STATUS_INVISIBLE = -100;
}
