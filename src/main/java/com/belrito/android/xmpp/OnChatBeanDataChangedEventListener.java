package com.belrito.android.xmpp;

import com.belrito.android.common.chat.ChatBean;

/**
 * The interface for fast chat window chat bean event update.
 *
 */
public interface OnChatBeanDataChangedEventListener {
    /**
     * @param chatBean - chat bean data.
     */
    void onChatBeanDataChanged(ChatBean chatBean);
}
