package com.belrito.android.xsilibrary;

/**
 * Told by the XSI requests about failures the whole application must react to.
 */
public interface XsiListener {

	/**
	 * The server refused the credentials (HTTP 401).
	 */
	void onAuthenticationFailed();
}
