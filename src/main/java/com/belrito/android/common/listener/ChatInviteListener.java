package com.belrito.android.common.listener;

/**
 * Listener for interface that allow asynchronously update the view when a group
 * chat invitation is recieved.
 * 
 */
public interface ChatInviteListener {
	/**
	 * When the status of a group chat invitation changes.
	 */
	public void onChatInviteStatusChanged();
}
