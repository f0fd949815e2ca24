/*
 * Declares callbacks for chat lifecycle events: leaving group chat rooms, group chat creation and
 * join failures, and starting chats for XMPP contacts, SIP SIMPLE contacts or a ChatBean.
 */
package com.welmelin.android.common.tab;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XmppRoom;

public interface ChatManagementListener {
	public void onLeaveAllGroupChatRooms();

	public void onGroupChatCreated(XmppRoom xmppRoom);

	public void onCreateChat(XMPPContact xMPPContact);

	public void onGroupChatJoinFailed(boolean isConnected);

	public void onCreateSipSimpleChat( SipSimpleContact contact);

	public void initiateChat( ChatBean chatBean);
}
