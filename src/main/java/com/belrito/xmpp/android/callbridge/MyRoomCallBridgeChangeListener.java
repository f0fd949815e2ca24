package com.belrito.xmpp.android.callbridge;

/**
 * Receives the My Room call bridge data read from the server.
 */
public interface MyRoomCallBridgeChangeListener {

    void onMyRoomCallBridgeChanged(MyRoomCallBridge callBridge);
}
