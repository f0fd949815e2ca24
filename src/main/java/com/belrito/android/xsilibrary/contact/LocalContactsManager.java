/*
 * Reads the device contacts through the ContentResolver and builds ContactInfo entries of type
 * LOCAL, one per phone number. At construction it caches two maps keyed by contact id: each
 * contact's distinct phone numbers, and the display name of each contact that has a phone number.
 * Listing all contacts reads only these maps. A name search asks the provider for matching ids,
 * then takes names and numbers from the maps, rebuilding them once if an id is unknown. Reverse
 * lookup by phone number queries the provider directly and does not use the maps.
 */
package com.belrito.android.xsilibrary.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LocalContactsManager {  
  
  private static final String TAG = Log.getTagClient(LocalContactsManager.class);
  
  private static LocalContactsManager instance;
  
  private ContentResolver resolver;
  /**
   * Maps a contact id to its distinct phone numbers, in the order the phone rows were read.
   */
  private HashMap<Long, ArrayList<String>> localNumbersMap = new HashMap<Long, ArrayList<String>>();
  /**
   * Maps a contact id to its display name, filled only from contacts whose HAS_PHONE_NUMBER is 1.
   */
  private HashMap<Long, String> localContactNamesMap = new HashMap<Long, String>();
  
  //constants
  private static final String PEOPLE_SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
  private static final String[] PEOPLE_PROJECTION = new String[] {
     ContactsContract.Contacts._ID,
     ContactsContract.Contacts.DISPLAY_NAME,
     ContactsContract.Contacts.HAS_PHONE_NUMBER
  };
  
  private static final String[] PHONE_PROJECTION = new String[] {
    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
    ContactsContract.CommonDataKinds.Phone.NUMBER,
    ContactsContract.CommonDataKinds.Phone.TYPE,
    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME    
  };
  
  /**
   * The context is used only on the first call, to get the ContentResolver; later calls return the
   * same instance whatever context they pass.
   */
  public static LocalContactsManager getInstance(final Context context) {
    if (instance == null) {
      synchronized (LocalContactsManager.class) {
        if (instance == null) {
          instance = new LocalContactsManager(context);
        }
      }          
   }
   return instance;
 }
  
  /**
   * Both maps are filled synchronously here, so the first getInstance call runs two full provider
   * queries.
   */
  private LocalContactsManager(final Context context) {
    resolver = context.getContentResolver();
    populatePhonesMap();
    populateContactNamesMap();     
  }
  
  //region interface
  public ArrayList<ContactInfo> populateLocalContacts(final String contactNameFilter) {
    // An empty or null filter lists every cached contact without querying the provider.
    if (TextUtils.isEmpty(contactNameFilter)) {
      return createAllLocalContactsList();
    }
    try {
      Cursor cursor = searchInLocalContactsByName(contactNameFilter);          
      if (cursor != null) {                          
        ArrayList<ContactInfo> contactList = createFilteredContactsList(cursor, contactNameFilter);
        // Null means a matching id had no cached name, e.g. a contact added after the maps were
        // built. The maps are then refreshed and the same cursor is read again, which works
        // because createFilteredContactsList rewinds it.
        if (contactList == null) {
          //re-create the maps and try to get the local contacts                
          populatePhonesMap();
          populateContactNamesMap();
          contactList = createFilteredContactsList(cursor, contactNameFilter);      
        }
        
        cursor.close();
        if (contactList != null) {
          return contactList;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Caught exception in populateLocalContacts: ", e);
    }
    // Reached when the cursor is null, both passes fail or an exception is caught, so the caller
    // gets an empty list rather than null.
    return new ArrayList<ContactInfo>();
  }  
  
  public String getContactNameByPhone(final String phoneNumber) {
    if (TextUtils.isEmpty(phoneNumber)) {
      return "";
    }
    try {
      Cursor contactByPhone = searchInLocalContactsByPhone(phoneNumber);
      if (contactByPhone != null) {
        String contactName = null;
        if (contactByPhone.moveToFirst()) {
          // Numbers under eight characters must equal the first row's number once separators are
          // stripped: "1234" matches a stored "12-34" but not "51234". Longer numbers accept
          // whatever row the provider's phone filter returns first.
          if (phoneNumber.length() < 8) {
            //check for identical number for short numbers
            String number = contactByPhone.getString(contactByPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            boolean sameNumber = (number != null && phoneNumber.equalsIgnoreCase(PhoneNumberUtils.stripSeparators(number)));
            if (sameNumber) {
              contactName = contactByPhone.getString(contactByPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
          } else {
            contactName = contactByPhone.getString(contactByPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
          }        
        } 
        contactByPhone.close();
        // Null when no row matches or the short-number check fails; an empty input returns ""
        // instead.
        return contactName;
      }
    } catch (Exception e) {
      Log.e(TAG, "Caught exception in getContactByPhone: ", e);
    }
    
    return null;
  }
  
  //region private helpers
  private void populatePhonesMap() {
    // Adds to the existing map without clearing it, so a rebuild keeps the ids and numbers of
    // contacts deleted since and only appends new numbers.
    Cursor phonesCursor = getNumbersDB();
    if (phonesCursor != null) {
      int userPhoneCol = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
      int userIdPhoneCol = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
      phonesCursor.moveToPosition(-1);
      while (phonesCursor.moveToNext()) {
        long idPhone = phonesCursor.getLong(userIdPhoneCol);
        String tn = phonesCursor.getString(userPhoneCol);
        // Blank or whitespace-only numbers are skipped. Duplicates within one contact are removed
        // by exact string, so "555-1234" and "5551234" are both kept.
        if (!TextUtils.isEmpty(tn) && !TextUtils.isEmpty(tn.trim())) {
          ArrayList<String> userPhones = localNumbersMap.get(idPhone);
          if (userPhones == null) {
            userPhones = new ArrayList<String>();
          }
          //add phone only if not already added
          if (!userPhones.contains(tn)) {
            userPhones.add(tn);
            localNumbersMap.put(idPhone, userPhones);
          }
        }
      }//end of while
      
      phonesCursor.close();      
    }
  }
  
  private void populateContactNamesMap() {
    Cursor peopleCursor = getAllLocalContacts();       
    if (peopleCursor != null) {
      int peopleNameCol = peopleCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
      int peopleIdCol = peopleCursor.getColumnIndex(ContactsContract.Contacts._ID);
      peopleCursor.moveToPosition(-1);
      while (peopleCursor.moveToNext()) {
        String name =  peopleCursor.getString(peopleNameCol);
        long id = peopleCursor.getLong(peopleIdCol);
        // put overwrites the names of existing ids, so renamed contacts are updated while removed
        // ids remain.
        localContactNamesMap.put(id, name);
      }//end of while
      
      peopleCursor.close();      
    }
  }  
  
  private ArrayList<ContactInfo> createAllLocalContactsList() {
    ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
    
    Set<Long> keySet = localNumbersMap.keySet();    
    Iterator<Long> keySetIterator = keySet.iterator();
    while (keySetIterator.hasNext()) {
      long key = keySetIterator.next();
      String name = localContactNamesMap.get(key);
      // Contacts with numbers but no cached name are skipped, and the list order follows HashMap
      // iteration, which is unspecified.
      if (!TextUtils.isEmpty(name)) {
        ArrayList<String> numbers = localNumbersMap.get(key);
        for (String number : numbers) {
          ContactInfo temp = new ContactInfo();
          temp.setDisplayName(name);
          temp.setNumber(number);
          temp.setType(ContactInfo.LOCAL);     
          contactList.add(temp);
        }
      }
    }
    return contactList;
  }
  
  private ArrayList<ContactInfo> createFilteredContactsList(final Cursor cursor,
                                                            final String contactNameFilter) {
    ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
    
    cursor.moveToPosition(-1);
    // The cursor from searchInLocalContactsByName projects only _ID.
    int userIdPosition = cursor.getColumnIndex(ContactsContract.Contacts._ID);
    final String filterLower = contactNameFilter.toLowerCase();
    while (cursor.moveToNext()) {
      long id = cursor.getLong(userIdPosition);
      String name = localContactNamesMap.get(id);
      if (TextUtils.isEmpty(name)) {
        //if the contact name is not found, return null so the caller knows the maps must be re-created
        contactList = null;
        break;
      } 
        
      ArrayList<String> numbers = localNumbersMap.get(id);
      // The cached name is checked again as a case-insensitive substring, so "ann" keeps "Joanna";
      // an id with a name but no cached numbers adds nothing.
      if (numbers != null && name.toLowerCase().contains(filterLower)) {
        for (String number : numbers) {
          ContactInfo temp = new ContactInfo();
          temp.setDisplayName(name);
          temp.setNumber(number);
          temp.setType(ContactInfo.LOCAL);     
          contactList.add(temp);
        }
      } 
    }//end of while
    return contactList;
  }
  
  private Cursor getAllLocalContacts() {
    return resolver.query(ContactsContract.Contacts.CONTENT_URI, PEOPLE_PROJECTION,
        PEOPLE_SELECTION, null, null);
  }
  
  private Cursor searchInLocalContactsByPhone(final String phoneNumber) {    
    // The provider's phone filter decides which rows match; getContactNameByPhone reads NUMBER and
    // DISPLAY_NAME from the first row only.
    Uri phoneSearchURI = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, phoneNumber);
    return resolver.query(phoneSearchURI, PHONE_PROJECTION, null, null, null);
  }
  
  private Cursor searchInLocalContactsByName(final String contactNameFilter) {
    // Returns only ids, limited by PEOPLE_SELECTION to contacts with a phone number.
    Uri searchUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, contactNameFilter);
    return resolver.query(searchUri, new String[] {ContactsContract.Contacts._ID},
        PEOPLE_SELECTION, null, null);
  }
  
  private Cursor getNumbersDB() {
    return resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
        PHONE_PROJECTION, null, null, null);    
  }
  //endregion private helpers  
}
