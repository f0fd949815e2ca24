package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.DBMessage;

/**
 * Told when a chat's history changed: a new message, or null when the whole history should be
 * reloaded.
 */
public interface OnChatHistoryChangedEventListener {

    void onChatHistoryChanged(ChatBean chatBean, DBMessage chatHistory);
}
