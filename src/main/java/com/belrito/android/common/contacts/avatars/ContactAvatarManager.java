/*
 * Looks up a phone number through PhoneLookup, takes the id of the first matching contact, and
 * decodes that contact's photo stream into a Bitmap for the AvatarManager base class. An empty
 * number, no match, no photo or any exception yields null.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.InputStream;

/**
 * Avatars of phone-book contacts, keyed by phone number: the photo of the first phone-book contact
 * with that number.
 */
public class ContactAvatarManager extends AvatarManager {
    private static final String TAG = Log.getTagClient(ContactAvatarManager.class);

    private final Context context;

    public ContactAvatarManager(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap getBitmap(String number) {
        // Null and empty numbers are both rejected before any query is made.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        // Encoding keeps characters such as '#' from breaking the filter path.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            // Only _ID is requested, so column 0 below is the contact id.
            cursor = cr.query(lookupUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
            // moveToFirst returns false when no contact matches, which falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                if (in != null) {
                    try {
                        // decodeStream returns null for data that is not an image, and the finally
                        // block closes the stream even on this return.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            // No access to the phone book, or no photo: the default avatar stays.
            Log.e(TAG, "getBitmap", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
