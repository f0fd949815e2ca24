package com.belrito.android.common.listener;

/**
 * Screen on/off events, passed on by ScreenReceiver.
 */
public interface ScreenStateListener {
    void onScreenOff();

    void onScreenOn();
}
