/*
 * Searches the enterprise directory through XsiRequestManager on worker threads and reports to a
 * DirectoryContactsSearchListener. handleDirectorySearch decides whether to search now, after a
 * two-second timer delay, or not at all, and first cancels any still-pending delayed search. In
 * caching mode the full directory is fetched once into globalContacts, and later searches filter
 * that list locally by display name. clear drops the list, so the next cached search fetches it
 * again. Listener callbacks arrive on a worker thread, not the caller's.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DirectoryContactsManager {
  
  //search directory timer delay 2 seconds
  private static final int SEARCH_DELAY = 2000;
  
  /**
   * One Timer thread serves every delayed search; searchTimerTask refers only to the most recently
   * scheduled task.
   */
  private Timer searchTimer = new Timer();
  private TimerTask searchTimerTask;
  /**
   * Full directory list shared by cached searches; null means it is not loaded yet or has been
   * cleared.
   */
  private ArrayList<ContactInfo> globalContacts;
  
  private static DirectoryContactsManager instance;
  
  public static DirectoryContactsManager getInstance() {
    if (instance == null) {
      synchronized (DirectoryContactsManager.class) {
        if (instance == null) {
          instance = new DirectoryContactsManager();
        }
      }          
   }
   return instance;
  }
  
  private DirectoryContactsManager() {
    // Exists only to defeat instantiation.
  }
  
  public void clear() {
    if (globalContacts != null) {
      globalContacts = null;
    }
  }
  
  //region interface
  public boolean handleDirectorySearch(final String searchString,
                                       final DirectoryContactsSearchListener listener,
                                       final XsiRequestManager xsiRequestManager,
                                       final boolean needsToForceSearch,
                                       final boolean needsToCacheContactsInfos) {
    //cancel last search if it is still running
    cancelDirectorySearch();
    
    // Returns true when a search was started or scheduled. An empty string runs only in caching
    // mode and yields the whole cached list, and a forced search runs at once. A string of two or
    // more characters waits SEARCH_DELAY, so typing "ab" then "abc" within two seconds searches
    // only "abc". A single character does nothing.
    if (TextUtils.isEmpty(searchString)) {
      if (needsToCacheContactsInfos) {
        //refresh directory 
        searchInDir(searchString, listener, xsiRequestManager, needsToCacheContactsInfos);        
      } else {
        //no search needs to be executed
        return false;
      }
    } else if (needsToForceSearch) {
      searchInDir(searchString, listener, xsiRequestManager, needsToCacheContactsInfos);
    } else if (searchString.length() > 1) {
      //create a new search directory timer with 2000 millis delay if searchString is longer than one character
      searchTimerTask = new SearchTimerTask(searchString, listener, xsiRequestManager, needsToCacheContactsInfos);
      searchTimer.schedule(searchTimerTask, SEARCH_DELAY);
    } else {
      //no search needs to be executed
      return false;
    }
    return true;
  }
  
  /**
   * Stops only a task still waiting in the timer; a search thread that has already started keeps
   * running and still calls its listener.
   */
  private void cancelDirectorySearch() {
    if (searchTimerTask != null) {
      searchTimerTask.cancel();
      searchTimer.purge();
    }
  }  
  
  /**
   * This inner class does search on the corporate directory in background.
   *
   */
  private class SearchTimerTask extends TimerTask {
    private String searchString;
    private DirectoryContactsSearchListener listener;
    private XsiRequestManager xsiRequestManager;
    private boolean isCacheContactInfosNeeded;

    public SearchTimerTask(final String searchString,
                           final DirectoryContactsSearchListener listener,
                           final XsiRequestManager xsiRequestManager,
                           final boolean isCacheContactInfosNeeded) {
      this.searchString = searchString;
      this.listener = listener;
      this.xsiRequestManager = xsiRequestManager;
      this.isCacheContactInfosNeeded = isCacheContactInfosNeeded;
    }
    
    @Override
    public void run() {
      searchInDir(searchString, listener, xsiRequestManager, isCacheContactInfosNeeded);
    }    
  }
  
  private void searchInDir(final String searchString,
                           final DirectoryContactsSearchListener listener,
                           final XsiRequestManager xsiRequestManager,
                           final boolean isCacheContactInfosNeeded) {
    // A null directory response gives onSearchCompleted with a null list, while an XsiException
    // goes to onSearchFailed.
    new Thread() {
      public void run() {
        try {
          ArrayList<ContactInfo> searchContacts = null;
          if (isCacheContactInfosNeeded) {
            searchContacts = searchInCacheGlobalContacts(searchString, xsiRequestManager);
          } else {
            ContactsData directoryContacts = xsiRequestManager.getDirRequest(searchString);
            if (directoryContacts != null) {
              searchContacts = directoryContacts.getEnterpriseContacts();
            }
          }          
          listener.onSearchCompleted(searchContacts, searchString);
          
        } catch (XsiException e) {
          listener.onSearchFailed(e);
        }
      }
    }.start();
  }
  
  private ArrayList<ContactInfo> searchInCacheGlobalContacts(final String searchString,
                                                             final XsiRequestManager xsiRequestManager) throws XsiException {
    // Loads the whole directory with an empty query on first use. If that request returns null,
    // null is returned and the cache stays unset, so the next call tries again.
    ArrayList<ContactInfo> contacts = globalContacts;
    if (contacts == null) {
      //initialize global contacts
      ContactsData directoryContacts = xsiRequestManager.getDirRequest("");
      if (directoryContacts == null) {
        return null;
      }
      contacts = directoryContacts.getEnterpriseContacts();
      globalContacts = contacts;
    }
    
    if (TextUtils.isEmpty(searchString)) {
      // Returns a shallow copy, so a listener that adds or removes items leaves the cached list
      // unchanged.
      return (ArrayList<ContactInfo>) contacts.clone();
    }
    
    // Matches substrings of the display name case-insensitively, e.g. "an" matches "Daniel" and
    // "ANNA"; each cached contact needs a non-null display name.
    String searchLower = searchString.toLowerCase();
    
    ArrayList<ContactInfo> searchContacts = new ArrayList<ContactInfo>();
    for (int i = 0; i < contacts.size(); i++) {
      if (contacts.get(i).getDisplayName().toLowerCase().contains(searchLower)) {
        searchContacts.add(contacts.get(i));
      }
    }
    
    return searchContacts;
  }
  //endregion interface
  
}
