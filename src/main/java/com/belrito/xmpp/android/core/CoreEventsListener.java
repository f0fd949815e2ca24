/*
 * Callback contract for reporting connection, login, chat, vCard, multi-user chat room, roster and
 * addressbook events to a listener. The interface fixes neither the calling order nor the calling
 * thread. Any implementer must supply all fifteen methods, because none has a default body. Room
 * listings arrive as Smack HostedRoom entries, while created or updated rooms arrive as XmppRoom
 * objects.
 */
package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.extended.Addressbook;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * Lifecycle events for core instance.
 */
public interface CoreEventsListener
{

    void onConnectionLost();

    void onConnectionUnauthorised(Exception e);

    void onLoginSuccsessfull(boolean isAutomaticLogin);

    void onLoginFailed(String message, Throwable throwable, boolean isAutomaticLogin);

    void onDisconnect();

    void onNewChat();

    void onOwnVCardRetrieved(String firstName, byte[] bytes,
            String displayName, String jid);

    void onVCardRetrieved(String jid);

    void onRoomInfoUpdated(XmppRoom room);

    void onRoomsRetrieved(Collection<HostedRoom> rooms);

    void onGroupChatRoomCreated(XmppRoom room);

    void onAddressbookLoaded(Addressbook contactStorage);

    void onRosterRetrieved(ArrayList<DBContact> entries);

    void onGroupChatRoomJoinFailed(String roomName, boolean connectionLost);

    void onGroupChatInvitationReceived(String string, String from, String password);

}
