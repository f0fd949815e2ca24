package com.belrito.android.common.listener;

/**
 * Told when a lookup has filled in more details of a call's remote party.
 */
public interface CallInfoUpdateListener {

	void onCallInfoUpdated();
}
