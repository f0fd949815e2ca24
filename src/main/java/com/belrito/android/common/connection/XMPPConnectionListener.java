/*
 * Callbacks a listener implements to hear about XMPP connection state changes, from connecting to
 * authorisation failure and disconnect.
 */
package com.belrito.android.common.connection;

/**
 * XMPP connection events, raised by XmppManager.
 */
public interface XMPPConnectionListener {
    void onXMPPConnected();

    void onXMPPReconnected();

    void onXMPPConnectionLost();

    void onXMPPConnectionFailed();

    void onXMPPConnectionUnauthorised();

    void onXMPPDisconnected();
}
