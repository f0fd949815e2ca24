package com.belrito.xmpp.android.core;

/**
 * Subscription events of roster contacts; each argument is the contact's bare JID.
 */
public interface SubscribtionListener {

    void onSubscribeRequested(String xmppUri);

    void onSubscribeHandledElsewhere(String xmppUri);

    void onSubscribeFailed(String xmppUri);

    void onUnSubscribeRequested(String xmppUri);

    void onUnSubscribeFailed(String xmppUri);
}
