package com.belrito.android.xmpp;

/**
 * Typing notifications of a chat partner, keyed by the partner's bare URI.
 */
public interface INotificationListener {

    void onTypingNotification(String user);

    void onTypingNotificationCanceled(String user);
}
