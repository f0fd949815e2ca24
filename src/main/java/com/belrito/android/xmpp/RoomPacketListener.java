/*
 * Handles packets delivered for one multi-user chat room, dropping anything that is not a
 * groupchat Message. It finds the room's GroupChatBean, then branches on the body. An empty body
 * carrying a MUC user status code triggers a room info refresh. A body with the share prefix
 * becomes a system message holding a localized error text. Any other message is dropped when its
 * delay stamp is not newer than the last chat message or falls within the seven-day cutoff.
 * Otherwise its sender is resolved and a DB message is built; non-system messages are archived and
 * can trigger notifications. Every message that is not dropped is finally pushed to chat history
 * listeners.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

public class RoomPacketListener implements PacketListener {
	/**
	 * The room address from getRoom is used both to find the chat and to parse senders.
	 */
	private MultiUserChat room;
	
	public RoomPacketListener(MultiUserChat room) {
		this.room = room;
	}
	
	public void processPacket(Packet packet) {
	    if (!(packet instanceof Message)) return;
		
		Message message = (Message) packet;
		
		// The chat found for the room's address is cast to GroupChatBean and used by every branch
		// below.
		GroupChatBean chatbean = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoom());
		
		Context context = ClientCommonApplication.getInstance();
		String user;
		// Used as the sender of the room's echo of the user's own messages.
		user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
		
		if (message.getType() == Message.Type.groupchat)
		{
		    if(TextUtils.isEmpty(message.getBody())) {
		        MUCUser mucUserExt = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
		        if(null != mucUserExt) {
		            // Any non-null status code triggers the refresh, whatever its value.
		            if(null != mucUserExt.getStatus() && null != mucUserExt.getStatus().getCode()) {
                        ClientCommonApplication.getInstance().getXmppManager().updateRoomInfo(chatbean.getSessionId());
                    }
		        }
		    } else if (message.getBody().startsWith("<uss-share><room-ip>")) {
	            // Stored as an incoming system message with no delay, and its text is replaced by
	            // the share error string.
	            DBMessage dbMsg = XMPPConnector.getInstance(ClientCommonApplication.getInstance()).createDBMessage(message, "system_messages_user_id",true , null);
	            dbMsg.setMessage(ClientCommonApplication.getInstance().getString(R.string.share_error));
	            dbMsg.setUserId("system_messages_user_id");
	            // Only the last-message time moves; the last chat message time used by the delay
	            // filter stays as it was.
	            chatbean.setLastMessageTime(new Date(dbMsg.getArchivedTime()));

                // Refreshes the chat list only when this room is not the open chat.
                if (chatbean.isDifferentChat()) {
                    MockMSRPChatManager.getInstance().notifyChatChanged();
                }

                MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatbean, dbMsg);
            } else {
		    	DelayInformation deliveryDate = null;
		    	Date delayTime = null;
                try{
                    // A delay stamp marks replayed history. Example: stamp 10:00 with last chat
                    // message at 10:05 means the message is dropped; an equal stamp is dropped
                    // too. Any exception here is swallowed, and the message is then processed as
                    // if it had no delay.
                    deliveryDate = (DelayInformation) message.getExtension("jabber:x:delay"); 
                    if(deliveryDate != null) {
                        delayTime = deliveryDate.getStamp();
                        if(delayTime != null) {
                            if(isOldMessage(delayTime,chatbean.getLastChatMessageTime())){
                                return;
                            }
                        }
                    } 
                } catch (Exception e){
                }

		        boolean isIncoming = true;
			        
		        String fromSrc;
		        // The senders are checked in order: own nick in this room, the room itself
		        // (system), then "<room>/nick". For example, "<room>/alice" gives "alice"; the +1
		        // skips the slash.
		        if(room.getNickname() != null
		                && message.getFrom().equals(room.getRoom() + "/" + room.getNickname())) {
		            fromSrc = user;			            
		            isIncoming = false;		     
		            // The echo's body is used to clear the matching pending entry.
		            chatbean.removePendingMessage(message.getBody());
		        } else if(message.getFrom().equals(room.getRoom()) ) {
		        	fromSrc = "system_messages_user_id";
		        } else if(message.getFrom().contains(room.getRoom())) {
		        	fromSrc = message.getFrom().substring(message.getFrom().indexOf(room.getRoom())
		                    + room.getRoom().length() + 1);
		        } else {
		        	fromSrc = message.getFrom();
		        }         
		        
		        DBMessage dbMsg = XMPPConnector.getInstance(context)
		                .createDBMessage(message, fromSrc, isIncoming,delayTime);
		        chatbean.setLastMessageTime(new Date(dbMsg.getArchivedTime()));
                // Moving the last chat message time makes later replays with earlier stamps count
                // as old.
                chatbean.setLastChatMessageTime(new Date(dbMsg.getArchivedTime()));
				// System messages are not archived, do not become the last message and raise no
				// notification.
				if(!"system_messages_user_id".equals(fromSrc)){
					ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(message, fromSrc, isIncoming, room.getRoom(), deliveryDate);
					chatbean.setLastMessage(message.getBody());
	                if (chatbean.isDifferentChat()) {
	                    MockMSRPChatManager.getInstance().notifyChatChanged();
	                    chatbean.setHaveNewMessage();
	                    //play sound
	                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	                    // The sound plays only when the screen is off or the app is in the
	                    // background, but the notification below is shown whenever this room is
	                    // not the open chat.
	                    if(!pm.isScreenOn() || ClientCommonApplication.getInstance().isAppRunAtBackground()) {
	                        ClientCommonApplication.getInstance().getAppNotificationManager()
	                                .playXMPPMessageSoundNotification();
	                    }
	                    ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(room.getRoom());
	                }
				} else if (chatbean.isDifferentChat()) {
                    MockMSRPChatManager.getInstance().notifyChatChanged();
                }
                
                // Every message that was not dropped reaches history listeners, including system
                // ones.
                MockMSRPChatManager.getInstance()
                        .notifyChatHistoryChanged(chatbean, dbMsg); 	
                }          		
		}
	}
	
	/**
	 * Returns true when the stamp is at or before either the last chat message time or the
	 * seven-day cutoff from ChatDbAdapter. lastMessageTime must be non-null; a null one throws
	 * inside the caller's try, and the message is then kept.
	 */
	private boolean isOldMessage(Date dalayTime, Date lastMessageTime){
        long dTime = dalayTime.getTime();
        long lMesagedTime = lastMessageTime.getTime();
	    if(dTime <= lMesagedTime || dTime <= ChatDbAdapter.getOlderThanSevenDaysFilter()){
	        return true;
	    } else {
	        return false;
	    }
	}
}
