package com.welmelin.android.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

/**
 * utilities related to the native phone book - and plugins
 * 
 */
public class PhoneBookUtils
{
	private static final String TAG = Log.getTagClient(PhoneBookUtils.class);

	/**
	 * Check if a contact exists in the phone book. This check is done through a ContentResolver query
	 * @param context Application context
	 * @param number The number to check
	 * @return The contact id as String
	 */
	private static String contactExistsInPhonebook(Context context, String number)
	{
		String contactID = null;
		
		if (number != null && number.length() > 0)
		{
			// The number is encoded because it becomes a path segment of the filter URI.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			
			ContentResolver cr = context.getContentResolver();
			
			Cursor phoneCursor = null;
			
			try
			{
				if (cr != null)
				{
					phoneCursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				}
			}
			catch (Exception e)
			{
				// A failed query leaves the cursor null and is treated as "not found", so the
				// caller offers to add the contact.
				Log.e(TAG, "system DB exception - not fatal - wil lallow user to add contact", e);
			}

			if ((phoneCursor != null) && (phoneCursor.moveToFirst()))
			{
				contactID = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
			}
			
			if (phoneCursor != null)
			{
				phoneCursor.close();
			}
		}
		
		return contactID;
	}

	/**
	 * Returns false only when both the number and the email are empty. A non-empty number takes
	 * precedence, and the email is then ignored.
	 */
	public static boolean addToNativePhonebook(Context context, String number, String fullname, String email)
	{
		boolean result = false;
		
		if (number != null && number.length() > 0)
		{
			String contactid = contactExistsInPhonebook(context, number);
			
			result = (contactid != null);

			if (result)
			{
				// existing
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				// An existing contact is opened for viewing instead of being added again.
				Uri contactUri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactid));
				intent2.setData(contactUri2);
				context.startActivity(intent2);
			}
			else
			{
				// not there (or error during check) - let the Android phone book plug-in handle it...
				result = true;
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType("vnd.android.cursor.item/contact");
				
				// tell the plug in what we have
				intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE, number);
				// The number is always stored as a mobile number.
				intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE_TYPE, android.provider.Contacts.PhonesColumns.TYPE_MOBILE);
				// The exact, case-sensitive name "Unknown" is treated as having no name.
				if (fullname != null && fullname.length() > 0 && !fullname.equals("Unknown"))
				{
					intent.putExtra(android.provider.Contacts.Intents.Insert.NAME, fullname);
				}
				context.startActivity(intent);
			}
		}
		else if (!TextUtils.isEmpty(email))
		{
			result = true;
			//  add via email details only
			addEmailContact(context, fullname, email);
		}
		
		return result;
	}
	
	/**
	 * Add a native contact that has the email property
	 * @param context Application context
	 * @param contactName Name
	 * @param contactEmail E-mail
	 */
	private static void addEmailContact(Context context, String contactName, String contactEmail)
	{
		// Both extras are optional. The only caller passes a non-empty email.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType("vnd.android.cursor.item/contact");
		
		// tell the plug in what we have
		if (contactName != null && contactName.length() > 0 && !contactName.equals("Unknown"))
		{
			intent.putExtra(android.provider.Contacts.Intents.Insert.NAME, contactName);
		}
		
		if (!TextUtils.isEmpty(contactEmail))
		{
			intent.putExtra(android.provider.Contacts.Intents.Insert.EMAIL, contactEmail);
		}
		
		context.startActivity(intent);
	}

}
