package com.belrito.android.xsilibrary.core;

/**
 * The parts of the user's profile that the call center requests need.
 */
public class UserProfileData {

	private String userId;
	private String groupId;
	private String serviceProvider;
	private boolean enterprise;

	public UserProfileData(String userId, String groupId, String serviceProvider, boolean enterprise) {
		this.userId = userId;
		this.groupId = groupId;
		this.serviceProvider = serviceProvider;
		this.enterprise = enterprise;
	}

	public String getUserId() {
		return userId;
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * The enterprise or service provider id, as told by {@link #isEnterprise()}.
	 */
	public String getServiceProvider() {
		return serviceProvider;
	}

	public boolean isEnterprise() {
		return enterprise;
	}
}
