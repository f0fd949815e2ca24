package com.belrito.android.sipsimple;

/**
 * Represents a contact on the contact list.
 * 
 *
 */
public class SipSimpleContactData {
    /**
     * Values stored in contactListType.
     */
    public static final int CONTACT_SIP_SIMPLE_CONTACTTYPE_NORMAL = 0;
    public static final int CONTACT_SIP_SIMPLE_CONTACTTYPE_BLOCKED = 1;

	/**
	 * Sole key for equals and hashCode. Changing it while the object sits in a hash collection
	 * breaks lookups.
	 */
	private String userId;
	private String userName;
	private String subscriptionType;
	private String presenceMode;
	private String presenceType;
	private String presenceResource;
	private String freeText;
	private String avatar;
	/**
	 * New entries are normal unless set otherwise.
	 */
	protected int contactListType = CONTACT_SIP_SIMPLE_CONTACTTYPE_NORMAL;
	
	/**
	 * Returns the userId.
	 * 
	 * @return
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Sets the userId.
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Returns the username.
	 * 
	 * @return
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Sets the username.
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Returns the subscription type.
	 * 
	 * @return
	 */
	public String getSubscriptionType() {
		return subscriptionType;
	}
	
	/**
	 * Sets the subscription type.
	 * 
	 * @param subscriptionType
	 */
	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}
	
	/**
	 * Returns the presence mode.
	 * 
	 * @return
	 */
	public String getPresenceMode() {
		return presenceMode;
	}
	
	/**
	 * Sets the presence mode.
	 * 
	 * @param presenceMode
	 */
	public void setPresenceMode(String presenceMode) {
		this.presenceMode = presenceMode;
	}
	
	/**
	 * Returns the presence type.
	 * 
	 * @return
	 */
	public String getPresenceType() {
		return presenceType;
	}
	
	/**
	 * Sets the presence type.
	 * 
	 * @param presenceType
	 */
	public void setPresenceType(String presenceType) {
		this.presenceType = presenceType;
	}
	
	/**
	 * Returns the presence resource.
	 * 
	 * @return
	 */
	public String getPresenceResource() {
		return presenceResource;
	}
	
	/**
	 * Sets the presence resource.
	 * 
	 * @param presenceResource
	 */
	public void setPresenceResource(String presenceResource) {
		this.presenceResource = presenceResource;
	}
	
	/**
	 * Returns the free text.
	 * 
	 * @return
	 */
	public String getFreeText() {
		return freeText;
	}
	
	/**
	 * Sets the free text.
	 * 
	 * @param freeText
	 */
	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}
	
	/**
	 * Returns the avatar.
	 * 
	 * @return
	 */
	public String getAvatar() {
		return avatar;
	}
	
	/**
	 * Sets the avatar.
	 * 
	 * @param avatar
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public int getContactListType() {
		return contactListType;
	}

	public void setContactListType(int contactListType) {
		this.contactListType = contactListType;
	}

	//
	// Overriden Methods
	//	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only userId, matching equals.
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Entries with the same non-null userId are equal. When this userId is null, equality
		// falls back to object identity, even if the other userId is also null.
		if (obj instanceof SipSimpleContactData) {
			SipSimpleContactData other = (SipSimpleContactData)obj;
			if (userId != null) {
				return userId.equals(other.getUserId());
			}
		} 
		
		return super.equals(obj);
	}
}
