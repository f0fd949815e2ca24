package com.belrito.android.xmpp;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * Registered at XMPP login. Every new chat, local or remote, is recorded as active in AppState and
 * gets the shared XMPPMessageUIListener, which shows its messages.
 */
public class XMPPChatManagerUIListener implements ChatManagerListener {
    private static final String TAG = Log.getTagClient(XMPPChatManagerUIListener.class);

    private static XMPPChatManagerUIListener instance;

    private Context context;

    private XMPPChatManagerUIListener(Context context) {
        this.context = context;
    }

    public static synchronized XMPPChatManagerUIListener getInstance(Context context) {
        if (instance == null) {
            instance = new XMPPChatManagerUIListener(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        Log.d(TAG, "chatCreated " + chat.getParticipant() + " local=" + createdLocally);
        XMPPConnector.getInstance(context).getAppState().addActiveChats(chat);
        // Smack keeps a chat's listeners in a set, so a listener already added by createChat is
        // not added twice.
        chat.addMessageListener(XMPPMessageUIListener.getInstance(context));
    }
}
