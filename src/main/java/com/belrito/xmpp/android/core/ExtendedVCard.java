package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * vCard (XEP-0054) with the client's own fields: SIP URI, My Room chat room id and call id
 * (both Base64) and the web collaboration URL. They travel as plain elements of the vCard.
 */
public class ExtendedVCard extends VCard {

    private static final String FIELD_SIP_URI = "X-SIP-URI";
    private static final String FIELD_CHAT_ROOM_ID = "X-CHAT-ROOM-ID";
    private static final String FIELD_CALL_ROOM_ID = "X-CALL-ROOM-ID";
    private static final String FIELD_WEBCOLLAB_URL = "X-WEBCOLLAB-URL";

    public ExtendedVCard() {
    }

    public ExtendedVCard(VCard card) {
	copy(card);
    }

    /**
     * Copies all fields of the given card into this one.
     */
    void copy(VCard card) {
	for (java.lang.reflect.Field f : VCard.class.getDeclaredFields()) {
	    if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())
		    && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
		try {
		    f.setAccessible(true);
		    f.set(this, f.get(card));
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * @param avatar
     *            the image, Base64 encoded
     */
    public void setAvatar(String avatar, String mimeType) {
	setAvatar(StringUtils.decodeBase64(avatar), mimeType);
    }

    public String getSipUri() {
	return getField(FIELD_SIP_URI);
    }

    public void setSipUri(String sipUri) {
	put(FIELD_SIP_URI, sipUri);
    }

    public String getChatRoomId() {
	return getField(FIELD_CHAT_ROOM_ID);
    }

    public void setMyRoomId(String roomId) {
	put(FIELD_CHAT_ROOM_ID, roomId);
    }

    public String getCallRoomId() {
	return getField(FIELD_CALL_ROOM_ID);
    }

    public void setMyRoomConferencNumber(String number) {
	put(FIELD_CALL_ROOM_ID, number);
    }

    public String getWebcollabUrl() {
	return getField(FIELD_WEBCOLLAB_URL);
    }

    public void saveConfValues(String chatRoomId, String callRoomId,
	    String webcollabUrl) {
	put(FIELD_CHAT_ROOM_ID, chatRoomId);
	put(FIELD_CALL_ROOM_ID, callRoomId);
	put(FIELD_WEBCOLLAB_URL, webcollabUrl);
    }

    /**
     * Equal when the fields this client writes are: its own fields and the avatar. (Other fields
     * may differ between a card as sent and as read back, e.g. the empty FN Smack adds when
     * parsing.)
     */
    @Override
    public boolean equals(Object o) {
	if (!(o instanceof ExtendedVCard)) {
	    return false;
	}
	ExtendedVCard other = (ExtendedVCard) o;
	return java.util.Arrays.equals(getAvatar(), other.getAvatar())
		&& same(getSipUri(), other.getSipUri())
		&& same(getChatRoomId(), other.getChatRoomId())
		&& same(getCallRoomId(), other.getCallRoomId())
		&& same(getWebcollabUrl(), other.getWebcollabUrl());
    }

    @Override
    public int hashCode() {
	return getSipUri() == null ? 0 : getSipUri().hashCode();
    }

    /**
     * A null value leaves the field as it is.
     */
    private void put(String field, String value) {
	if (value != null) {
	    setField(field, value);
	}
    }

    private static boolean same(String a, String b) {
	return (a == null ? "" : a).equals(b == null ? "" : b);
    }
}
