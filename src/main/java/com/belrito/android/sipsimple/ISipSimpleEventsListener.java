package com.belrito.android.sipsimple;

/**
 * Listener for SipSimple events.
 * 
 *
 */
public interface ISipSimpleEventsListener {
	/**
	 * Called when entries of contact list are added.
	 * 
	 * @param contactData added entry datas.
	 */
	void entriesAdded(SipSimpleContactData contactData);
	
	/**
	 * Called when entries of contact list are updated.
	 * 
	 * @param contactData updated entry datas.
	 */
	void entriesUpdated(SipSimpleContactData contactData);
	
	/**
	 * Called when entries of contact list are deleted.
	 * 
	 * @param contactData deleted entry datas.
	 */
	void entriesDeleted(SipSimpleContactData contactData);
	
	/**
	 * Presence info has changed.
	 *
	 * @param sipSimplePresence presence info
	 */
	void presenceChanged(SipSimplePresence sipSimplePresence);
	
	/**
	 * Called when someone sends a chat request.
	 * 
	 * @param sentBy
	 */
	void onIncomingChat(final String sentBy);
	
	/**
	 * Called when some message is received via MSRP.
	 * 
	 * @param sentBy
	 * @param msg
	 */
	void onMessageReceived(final String sentBy, final String msg);
	
	/**
	 * Called when avatar encoding type and avatar string is received
	 * 
	 * @param encodingType
	 * @param avatarAsBase64String
	 */
	void onAvatarChanged(final String encodingType, final String avatarAsBase64String);
	
	/**
	 * Called when a request for subscribe is received
	 * 
	 * @param userId
	 */
	void onSubscribeRequested(final String userId); 
}
