package com.belrito.android.common.module;

/**
 * Told by BackgroundEventManager that a new background event is waiting.
 */
public interface BackgroundEventListener {
    void onNewEvent();
}
