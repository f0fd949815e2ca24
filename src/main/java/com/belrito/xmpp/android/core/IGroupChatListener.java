package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

/**
 * Everything a group chat room reports to its chat.
 */
public interface IGroupChatListener extends InvitationRejectionListener,
	ParticipantStatusListener, SubjectUpdatedListener, PacketListener {
}
