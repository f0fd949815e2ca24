package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the result of a directory search; called on the search's worker thread.
 */
public interface DirectoryContactsSearchListener {

	/**
	 * @param searchResult the contacts found, or null when the server gave no answer
	 * @param searchString the query the result belongs to
	 */
	void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString);

	void onSearchFailed(XsiException e);
}
