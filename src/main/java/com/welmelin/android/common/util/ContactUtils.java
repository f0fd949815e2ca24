package com.welmelin.android.common.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;

/**
 * Utility class for different contact information related functions.
 * 
 */
public class  ContactUtils {
    
    private static final String CONTACT_TEL_FORMAT = "tel:";
    public static final String SIPURI_PREFIX = "sip:";
	
    /**
     * Extract the contact indentity
     * @param uri a phone URI, e.g. tel:xxxxx@domain:port
     * @return the indentity
     */
	public static String getContactIndenty(String uri) 
	{
		String usePhoneNumber;

		// This branch is taken only when "tel:" is at index 0. replace() removes every "tel:" in
		// the string, and any "@domain" part is kept here, so "tel:123@d" gives "123@d".
		if (uri.indexOf(CONTACT_TEL_FORMAT) == 0) // If URI begins with tel:
		{
			usePhoneNumber = uri.replace(CONTACT_TEL_FORMAT, "");
		} 
		else 
		{
			// Every "sip:" is removed and the text from the first '@' onwards is cut, so
			// "sip:alice@host" gives "alice". A leading '@' (index 0) keeps the whole string.
			usePhoneNumber = uri.replace(SIPURI_PREFIX, "");
			int indexAt = usePhoneNumber.indexOf("@");
			
			if (indexAt > 0) 
			{
				usePhoneNumber = usePhoneNumber.substring(0, indexAt);
			}
		}
		
		return usePhoneNumber;		
	}
	
	/**
	 * Remove the parameters from a SIP or tel URI.
	 */
	public static String getContactUri(String uriStr)
	{
		String result=uriStr;
		if(uriStr.startsWith(SIPURI_PREFIX))
		{
			// Only a "sip:" prefix is stripped. A "tel:" prefix stays in the result.
			result=uriStr.substring(SIPURI_PREFIX.length());
		}
		// Only the last ';' parameter is removed, so "sip:a@h;x=1;y=2" gives "a@h;x=1". A ';' at
		// index 0 is kept.
		int i=result.lastIndexOf(';');
		if(i>0)
			result=result.substring(0, i);
		return result;
	}
	
    public static XMPPContact createXMPPContact(String xmppUri, String displayName)
    {
        int pos;        
        XMPPContact contact = new XMPPContact();

        String uri = xmppUri;
        
        // strip the resource part of the JID
        pos = (uri.indexOf('/') != -1) ? uri.indexOf('/') : uri.length();

        // Drops everything from the first '/', so "a@h/phone" becomes "a@h". A JID without '/' is
        // kept whole.
        uri = uri.substring(0, pos);

        contact.setUri(uri);
        //At the beginning there will be no subscription type since we don't know
        //what kind of subscription exists between the partners.
        contact.setSubscriptionType("none");
        //Unavailable will be our default state until presence is retrieved from network
        contact.setXmppPresenceState(ContactStatus.CONTACT_STATUS_OFFLINE);
        
        contact.setName(displayName);
        
        return contact;
    }
    
    /**
     * Build a SIP URI with the configured default domain, unless the given URI
     * already is a SIP URI with a domain.
     * @param uri a number or URI
     * @return the SIP URI
     */
	public static String createSipUriWithDefaultDomain(Context context, String uri) {
        
        String usePhoneNumber = uri;
        
        // The number is wrapped when either "sip:" or '@' is missing. Null is returned unchanged,
        // and "sip:a@b" is returned as given.
        if (usePhoneNumber != null
                && (usePhoneNumber.indexOf(SIPURI_PREFIX) < 0 || usePhoneNumber.indexOf("@") < 0))
        {
            // Separators are removed before the domain is added, so "555 123" is formatted as
            // "555123" with the configured domain.
            usePhoneNumber = PhoneNumberUtils.stripSeparators(usePhoneNumber);
            
            String domain = ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
            usePhoneNumber = context.getString(R.string.sipuri, usePhoneNumber, domain);
        }

		return usePhoneNumber;
	}
	
	
	/**
	 * Copy the details of the first enterprise contact onto the given contact.
	 */
	public static void populateContactInformation(ExtendedContact newContact, ContactsData enterpriseContacts)
	{			
		//  copy over the enterprise details to the native contact...
		if (enterpriseContacts != null) 
		{
			// getEnterpriseContacts() is expected to be non-null. Only the first entry is copied,
			// and any others are ignored.
			ArrayList<ContactInfo> entContacts = enterpriseContacts.getEnterpriseContacts();
			
			if (!entContacts.isEmpty())
			{
				ContactInfo entContact = entContacts.get(0);
				
				// The names are copied even when empty. Phone, mobile and extension are set only
				// when non-empty, so existing values are not overwritten with blanks.
				newContact.setFirstName(entContact.getFirstName());
				newContact.setLastName(entContact.getLastName());
				
				if (!TextUtils.isEmpty(entContact.getNumber()))
				{
					newContact.createWorkPhone(entContact.getNumber());
				}
				
				if (!TextUtils.isEmpty(entContact.getMobile()))
				{
					newContact.createMobilePhone(entContact.getMobile());
				}
				
				if (!TextUtils.isEmpty(entContact.getExtension()))
				{
					newContact.createExtension(entContact.getExtension());
				}
			}
		}
	}
	
}
