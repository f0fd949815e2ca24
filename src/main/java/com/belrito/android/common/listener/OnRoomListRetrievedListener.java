package com.belrito.android.common.listener;

/**
 * Told when the hosted room list, or the user's own room id, arrived from the server.
 */
public interface OnRoomListRetrievedListener {

    void onRoomListRetrieved();

    void onOwnRoomIdRetrieved();
}
