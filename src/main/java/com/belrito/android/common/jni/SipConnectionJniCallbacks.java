package com.belrito.android.common.jni;

/**
 * SIP registration events raised from native code.
 */
public interface SipConnectionJniCallbacks {
	void onConnected();
	void onConnectionFailed();
	void onConnectionLost();
	void onDisconnected();
}
