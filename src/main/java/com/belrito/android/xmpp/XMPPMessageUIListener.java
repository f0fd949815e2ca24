/*
 * Turns incoming Smack chat and error stanzas into app state and user notifications.
 * processMessage sends error stanzas to the group-chat rejoin logic. For chat stanzas it reports
 * typing state, resolves or creates the sender's contact, ensures a single chat bean exists
 * through showXMPPChatInvitationReceived, then records the message in MockMSRPChatManager. When a
 * matching single chat bean exists, a message is posted to a handler on the main looper, which
 * plays a sound or shows a notification. The listener is a process-wide singleton whose context is
 * overwritten by every getInstance call, and the handler reads that context when it runs.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class XMPPMessageUIListener implements MessageListener {

    private final String TAG = com.belrito.android.utils.Log.getTagClient(XMPPMessageUIListener.class);

    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile XMPPMessageUIListener instance;
    private static Object objectMutex = new Object();
    /**
     * The Message.what code the handler acts on; messages with any other code are ignored.
     */
    private static final int MESSAGE_RECEIVED = 2;

    private Context context;

    private MyHandler myHandler = null;

    /**
     * Runs on the main looper and expects msg.obj to be an Object array of contact, Smack message
     * and chat bean, in that order, as built in processMessage.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            if(MESSAGE_RECEIVED == msg.what) {
                Object[] objects = (Object[])msg.obj;
                AbstractContact contact = (AbstractContact)objects[0];
                Log.d(TAG, "MESSAGE_RECEIVED toUserUri = " + objects[1]);
                SingleChatBean scb = null;
                // The sound is played only when a single chat is current, and then only if the
                // screen is off or the app is in the background.
                if(MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean){
                    scb = (SingleChatBean)MockMSRPChatManager.getInstance().getCurrentChat();
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    if(!pm.isScreenOn() || ClientCommonApplication.getInstance().isAppRunAtBackground()){
                        ClientCommonApplication.getInstance().getAppNotificationManager().playXMPPMessageSoundNotification();
                    }
                    
                }
                // A notification is shown when no single chat is current or the current one
                // belongs to another contact; for example, a message from b while a chat with a is
                // open yields a notification, while a message from a does not.
                if(scb == null || !scb.getContact().getUri().equals(((XMPPContact)contact).getUri())){
                    ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(((XMPPContact)contact).getUri());
                }
            }
        }
    }

    private XMPPMessageUIListener(Context context) {
        this.context = context;
        myHandler = new MyHandler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from both constructing it. Each call
     * replaces the stored context, so the latest caller's context is the one used afterwards.
     */
    public static XMPPMessageUIListener getInstance(Context context) {
        if (instance != null) {
            instance.setContext(context);
            return instance;
        }

        synchronized (objectMutex) {
            if (instance != null) {
                instance.setContext(context);
                return instance;
            }

            if (instance == null) {
                instance = new XMPPMessageUIListener(context);
            }
        }
        return instance;

    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void processMessage(Chat xmppChat, Message message) {
        Log.started(TAG, "processMessage()#started");

        // Message types other than error and chat are ignored.
        if (message.getType() == Message.Type.error) {
            handleErrorMesage(message);
        } else if (message.getType() == Message.Type.chat) {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            XmppManager xmppManager = app.getXmppManager();
            String participant = xmppChat.getParticipant();
            if (participant != null && participant.contains("/")) {
                participant = participant.split("/")[0];
            }
            // Runs before the body check, so chat-state messages without a body still update
            // typing indicators.
            handleTypingNotification(message, xmppManager.getTypingNotificationListener(), participant);

            if (!TextUtils.isEmpty(message.getBody())) {

                AbstractContact contact = app.getXmppContactManager().findContactByXmppUri(participant);
                boolean isUnknownContact = false;
                // A sender missing from the contact list is built from the participant address and
                // flagged as unknown, which later forces an invitation; if even that fails, the
                // message is dropped.
                if (contact == null) {
                    Log.d(TAG, String.format("processMessage# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", participant));
                    contact = app.getXmppContactManager().createContactFromParticipant(participant);
                    isUnknownContact = true;

                    if (contact == null) {
                        Log.d(TAG, String.format("processMessage# create contact from participant with uri = %s failed ...", participant));
                        return;
                    }
                }

                // Group chat beans found under this URI are discarded, so only SingleChatBean
                // instances are handled below.
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact)contact).getUri());
                if(!(chatBean instanceof SingleChatBean)){
                    chatBean = null;
                }
                // A chat is announced as new only when no bean exists for the bare participant and
                // either the Smack chat was closed or the sender is unknown. An unknown sender
                // uses the incoming Smack chat, and a known one uses the manager's active chat for
                // that URI.
                if (MockMSRPChatManager.getInstance().findChatByXmppUri(participant) == null
                        && (xmppManager.isClosedChat(xmppChat) || isUnknownContact)) {
                    xmppManager.notifyNewChat(xmppChat, false);
                    if (isUnknownContact) {
                        showXMPPChatInvitationReceived(xmppChat, (XMPPContact)contact);
                    } else {
                        showXMPPChatInvitationReceived(xmppManager.getActiveChat(((XMPPContact)contact).getUri()), (XMPPContact)contact);
                    }
                } else if(chatBean == null || chatBean.getChat() == null){
                    showXMPPChatInvitationReceived(xmppManager.getActiveChat(((XMPPContact)contact).getUri()), (XMPPContact)contact);
                }

                // Repeats the lookup because showXMPPChatInvitationReceived may just have created
                // the bean via createChatBean.
                if(chatBean == null){
                    chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact)contact).getUri());
                    if(!(chatBean instanceof SingleChatBean)){
                        chatBean = null;
                    }
                }
                // Bodies with this prefix are not shown as received. A stored system message
                // carrying the share_error text takes their place and only updates the bean's time
                // and history.
                if(message.getBody().startsWith("<uss-share><room-ip>")){
                    DBMessage dbMessage = XMPPConnector.getInstance(context).createDBMessage(message,
                            "system_messages_user_id", true, null);
                    dbMessage.setMessage(ClientCommonApplication.getInstance().getString(R.string.share_error));
                    dbMessage.setUserId("system_messages_user_id");
                    if(chatBean != null){
                        chatBean.setLastMessageTime(new Date(dbMessage.getArchivedTime()));
                        if(((SingleChatBean)chatBean).isDifferentChat()){
                            MockMSRPChatManager.getInstance().notifyChatChanged();
                        }
                        MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chatBean, dbMessage);
                    }
                }else if(chatBean != null){
                    chatBean.setLastMessage(message.getBody());
                    chatBean.setLastMessageTime(new Date());
                    if(((SingleChatBean)chatBean).isDifferentChat()){
                        chatBean.setHaveNewMessage();
                    }
                    if(app.isXmppConnected() || app.isSipSimpleConnected()){
                        MockMSRPChatManager.getInstance().addChatRecord(((XMPPContact)contact).getUri(), true, message.getBody());
                    }
                    MockMSRPChatManager.getInstance().notifyChatChanged();
                    // Handing off to myHandler moves the sound and notification work from the
                    // calling thread onto the main thread.
                    android.os.Message msg = new android.os.Message();
                    msg.what = MESSAGE_RECEIVED;
                    msg.obj = new Object[]{contact, message, chatBean};
                    myHandler.sendMessage(msg);
                }else{
                    if(app.isXmppConnected() || app.isSipSimpleConnected()){
                        MockMSRPChatManager.getInstance().addChatRecordNoNotify(((XMPPContact)contact).getUri(), true, message.getBody());
                    }
                    
                }

                Log.finished(TAG, "processMessage()#finished");
            }
        }
    }

    /**
     * Handles error message processing. Actions depends on error code.
     *
     * @param message
     *            error message to process
     */
    private void handleErrorMesage(Message message) {
        // Only codes 403 and 404 from a joined group chat trigger a rejoin; other codes and
        // non-group chats do nothing.
        int code = message.getError().getCode();
        if (code == 403 || code == 404) {
            String jid = message.getFrom();

            ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
            // The bean is registered as pending before leaving the room. The rejoin then runs on a
            // separate thread after a one second pause, which keeps the calling thread free; an
            // interrupted sleep is swallowed and the rejoin still happens.
            if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chatBean)) {
                MockMSRPChatManager.getInstance().addPendingChatBean((GroupChatBean)chatBean);
                ((GroupChatBean)chatBean).leaveRoom();
                new Thread() {
                    public void run() {

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(jid);
                    };
                }.start();
            }

        }
    }

    /**
     * Notify user about incoming chat invitation. Incoming message is a chat invitation request a one.
     *
     * @param xmppChat
     *            associated Chat object
     * @param contact
     *            contact object
     */
    private void showXMPPChatInvitationReceived(Chat xmppChat, XMPPContact contact) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // Does nothing unless XMPP or SIP SIMPLE is connected, so no bean is created while
        // offline.
        if (app.isXmppConnected() || app.isSipSimpleConnected()) {
            ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(contact.getUri());
            if (chat == null) {
                chat = MockMSRPChatManager.getInstance().createChatBean(contact, xmppChat);
            }

            // The notification is shown only while the app is in the background; in the foreground
            // the bean is created silently.
            if (chat != null && app.isAppRunAtBackground()) {
                app.getAppNotificationManager().showXMPPMessageNotification(contact.getUri());
            }
        }
    }


    /**
     * Performs typing notification flag handling.
     *
     * @param message
     *            a message to handle
     * @param listener
     *            notification listener
     * @param participantUri
     *            participant URI
     */
    private void handleTypingNotification(Message message, INotificationListener listener, String participantUri) {
        if (listener != null) {
            // Matches element names as substrings of the serialized stanza. Composing is tested
            // first, so a stanza carrying both reports typing, and one carrying neither leaves the
            // indicator unchanged.
            if (message.toXML().contains(new ComposingPacketExtension().getElementName())) {
                listener.onTypingNotification(participantUri);
            } else if (message.toXML().contains(new ActivePacketExtension().getElementName())) {
                listener.onTypingNotificationCanceled(participantUri);
            }
        }
    }

}
