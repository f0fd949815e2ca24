package com.belrito.android.common.listener;

/**
 * This listener listens to connection events. Used to update user interface.
 * 
 */
public interface ConnectionEventListener {
	/**
	 * Called when connection is not properly closed
	 */
	void onConnectionLost();

	/**
	 * Called when xmpp connection is not properly closed
	 */
	void onXmppConnectionLost();

	/**
	 * Called when phone reconnected
	 */
	void onReconnected();

	/**
	 * Called when xmpp phone reconnected
	 */
	void onXmppReconnected();

	/**
	 * Called when a login has started
	 */
	void onLoginXmppOnlyStarted();

	/**
	 * Called when a logout has started
	 */
	void onLogoutXmppOnlyStarted();

	/**
	 * This xmpp only connected
	 */
	void onXmppOnlyConnect();

	/**
	 * This xmpp only connection failed
	 */
	void onXmppOnlyConnectFailed();

	/**
	 * This xmpp only disconnected
	 */
	void onXMPPOnlyDisconnect();
}
