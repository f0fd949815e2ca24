package com.belrito.android.common.listener;

/**
 * This listener listens to login events. Used to update user interface in login
 * page.
 * 
 */
public interface OnLoginEventListener {

	/**
	 * Called when user press loginbutton
	 * 
	 * @param username
	 * @param password
	 * @param autologin
	 * @param rememberpassword
	 */
	public void onStartLogin(String username, String password,
			boolean autologin, boolean rememberpassword);

	/**
	 * Called when user press cancel
	 */
	public void onCancelLogin();

	/**
	 * Called to begin signing out; unlike onStartLogin it takes no credentials.
	 */
	public void onStartSignout();
}
