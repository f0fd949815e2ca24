/*
 * Stores SIP SIMPLE contacts and chat messages in a local SQLite database with two tables,
 * contacts and messages. Both inserts tag each row with a login_name column holding the SIP user
 * name from the application configuration, and most queries filter on it. Callers call open()
 * first, which builds the helper and keeps one writable database in mDb for every later call, and
 * close() when done. Reads run a private cursor query, copy each row into SipSimpleContactData or
 * SipSimpleMessage objects and close the cursor. The per-user message read first purges that
 * user's messages dated more than seven days before today's start.
 */
package com.belrito.android.sipsimple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.common.application.ClientCommonApplication;

public class SipSimpleDBAdapter {

    /**
     * Column name constants: these literal strings are the column names stored in existing
     * databases, so they must stay exactly as written or old rows become unreadable.
     */
    public static final String KEY_USER_PRESENCE_TYPE = "user_precence_type";
    public static final String KEY_USER_PRESENCE_FREE_TEXT = "user_precense_free_text";
    private static final String DATABASE_TABLE_CONTACTS = "contacts";

    private static final String DATABASE_TABLE_MESSAGES = "messages";

    public static final String KEY_USER_PRESENCE_RESOURCE = "user_precense_resource";

    public static final String KEY_USER_PRESENCE_MODE = "user_precence_mode";

    public static final String KEY_USER_SUBSCRIPTION_TYPE = "user_subscription_type";

    public static final String KEY_USER_NAME = "user_name";

    public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";

    public static final String KEY_MESSAGE_BODY = "message_body";

    public static final String KEY_MESSAGE_STATE = "message_status";

    public static final String KEY_USER_AVATAR = "user_avatar";

    /**
     * File name handed to SQLiteOpenHelper; the database lives in the app's private database
     * directory under this name.
     */
    private static String DATABASE_NAME = "sip_simple_database";

    /**
     * One day is 86,400,000 ms, so seven days is 604,800,000 ms, which still fits in an int.
     */
    private final static int SEVEN_DAYS_IN_MILLIS = 86400000 * 7;

    /**
     * Autoincrement primary key in both tables, included in the query projections below.
     */
    public static final String KEY_ROWID = "_id";

    public static final String KEY_USER_ID = "user_id";

    public static final String KEY_MESSAGE_DATE = "message_date";

    public static final String KEY_LOGIN_NAME = "login_name";

    /**
     * Contacts schema: user id, login name and subscription type are not null, so an insert
     * lacking any of them fails; presence fields, avatar and user name may be null.
     */
    private static final String CONTACTS_DATABASE_CREATE = "create table contacts (_id integer primary key autoincrement, "
            + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_USER_SUBSCRIPTION_TYPE + " text not null, "
            + KEY_USER_PRESENCE_MODE + " text, " + KEY_USER_PRESENCE_TYPE + " text, " + KEY_USER_PRESENCE_RESOURCE + " text, "
            + KEY_USER_PRESENCE_FREE_TEXT + " text, " + KEY_USER_AVATAR + " text, " + KEY_USER_NAME + " text);";

    /**
     * Messages schema: every column is not null; the date is stored as epoch milliseconds, the
     * received flag as 0 or 1 and the state as one of the SipSimpleMessage state ints.
     */
    private static final String MESSAGES_DATABASE_CREATE = "create table messages (_id integer primary key autoincrement, "
            + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY + " text not null, "
            + KEY_MESSAGE_DATE + " integer not null, " + KEY_MESSAGE_STATE + " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED + " integer not null);";

    /**
     * Opening a version 1 database with this version runs onUpgrade, which adds the message_status
     * column.
     */
    private static int DATABASE_VERSION = 2;

    /**
     * Both stay null until open() runs, so any other method called before open() fails on mDb.
     */
    private DatabaseHelper mDbHelper;

    private SQLiteDatabase mDb;

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Runs only when no database file exists yet, creating both tables directly at the
            // current schema, so onUpgrade is never needed for fresh installs.
            db.execSQL(CONTACTS_DATABASE_CREATE);
            db.execSQL(MESSAGES_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only a version 1 database is migrated: messages gains message_status with default 1,
            // which equals SipSimpleMessage.DELIVERED, so older rows read back as delivered. Any
            // other old version leaves the schema unchanged.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE messages ADD COLUMN " + SipSimpleDBAdapter.KEY_MESSAGE_STATE + " INTEGER DEFAULT 1");
                    break;
                default:
                    break;
            }
        }
    }

    public SipSimpleDBAdapter() {
    }

    public SipSimpleDBAdapter open() throws SQLException {

        // The application singleton supplies the Context, so the adapter can be built with no
        // arguments.
        mDbHelper = new DatabaseHelper(ClientCommonApplication.getInstance());
        // The first getWritableDatabase call creates or upgrades the file through the helper
        // callbacks and may throw SQLException.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {

        // Closing the helper also closes mDb; open() must run again before further calls.
        mDbHelper.close();
    }

    /**
     * Inserts one contact row for the current login and returns its row id, or -1 if the insert
     * fails. The avatar column is not set here and stays null until updateContactAvatar runs.
     */
    public long createContact(SipSimpleContactData contact) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, contact.getUserId());
        initialValues.put(KEY_USER_NAME, contact.getUserName());
        initialValues.put(KEY_USER_SUBSCRIPTION_TYPE, contact.getSubscriptionType());
        initialValues.put(KEY_USER_PRESENCE_TYPE, contact.getPresenceType());
        initialValues.put(KEY_USER_PRESENCE_MODE, contact.getPresenceMode());
        initialValues.put(KEY_USER_PRESENCE_RESOURCE, contact.getPresenceResource());
        initialValues.put(KEY_USER_PRESENCE_FREE_TEXT, contact.getFreeText());
        initialValues.put(KEY_LOGIN_NAME, ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());

        return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
    }

    /**
     * Removes every message with this user under the current login only; other logins' rows for
     * the same user id remain.
     */
    public void deleteMessages(String userId) {

        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
    }

    /**
     * Deletes the contact row or rows for this user under the current login; the user's messages
     * are left for deleteMessages to remove.
     */
    public void deleteContact(String userId) {

        mDb.delete(DATABASE_TABLE_CONTACTS, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });

    }

    /**
     * Overwrites the four presence columns, matching on user id alone, so rows with that user id
     * are updated whatever their login name. The presence avatar is not written.
     */
    public void updateContactPresence(SipSimplePresence presence) {

        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_PRESENCE_TYPE, presence.getPresenceType());
        updateValues.put(KEY_USER_PRESENCE_MODE, presence.getPresenceMode());
        updateValues.put(KEY_USER_PRESENCE_RESOURCE, presence.getPresenceResource());
        updateValues.put(KEY_USER_PRESENCE_FREE_TEXT, presence.getFreeText());

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[] { String.valueOf(presence.getUserId()) });
    }

    /**
     * Like the presence update, this matches on user id only and does not check the login name.
     */
    public void updateContactAvatar(String avatar, String userId) {

        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_AVATAR, avatar);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=?", new String[] { String.valueOf(userId) });
    }

    /**
     * setting new subscribe type on a contact.
     * 
     * @param userId
     *            - the user to change subscribe type.
     * @param subscribeType
     *            - the new subscribe type.
     */
    public void updateSubscribeType(String userId, String subscribeType) {

        // Unlike the presence and avatar updates, this update is restricted to rows of the current
        // login.
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_SUBSCRIPTION_TYPE, subscribeType);

        mDb.update(DATABASE_TABLE_CONTACTS, updateValues, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
    }

    /**
     * Returns every contact of the current login, in the order the query yields them; an empty
     * table gives an empty list, never null.
     */
    public ArrayList<SipSimpleContactData> getAllContacts() {

        ArrayList<SipSimpleContactData> contacts = new ArrayList<SipSimpleContactData>();

        Cursor c = getAllContactsCursor();

        // moveToFirst returns false on an empty cursor, which skips the index lookups and the loop
        // entirely.
        if (c.moveToFirst()) {
            // Column indexes are resolved once before the loop rather than per row.
            int keyUserId = c.getColumnIndex(KEY_USER_ID);
            int keyUserName = c.getColumnIndex(KEY_USER_NAME);
            int keyUserSubscriptionType = c.getColumnIndex(KEY_USER_SUBSCRIPTION_TYPE);
            int keyUserPresenceType = c.getColumnIndex(KEY_USER_PRESENCE_TYPE);
            int keyUserPresenceMode = c.getColumnIndex(KEY_USER_PRESENCE_MODE);
            int keyUserPresenceResource = c.getColumnIndex(KEY_USER_PRESENCE_RESOURCE);
            int keyUserPresenceFreeText = c.getColumnIndex(KEY_USER_PRESENCE_FREE_TEXT);
            int keyUserAvatar = c.getColumnIndex(KEY_USER_AVATAR);

            do {
                SipSimpleContactData contact = new SipSimpleContactData();
                contact.setUserId(c.getString(keyUserId));
                contact.setUserName(c.getString(keyUserName));
                contact.setSubscriptionType(c.getString(keyUserSubscriptionType));
                contact.setPresenceType(c.getString(keyUserPresenceType));
                contact.setPresenceMode(c.getString(keyUserPresenceMode));
                contact.setPresenceResource(c.getString(keyUserPresenceResource));
                contact.setFreeText(c.getString(keyUserPresenceFreeText));
                contact.setAvatar(c.getString(keyUserAvatar));
                contacts.add(contact);

            } while (c.moveToNext());
        }

        // The cursor is closed only after every row has been copied into objects.
        c.close();
        return contacts;
    }

    /**
     * Returns the first row matching this user under the current login, or null when none exists.
     */
    public SipSimpleContactData getContact(String userId) {

        SipSimpleContactData data = null;
        Cursor c = getContactCursor(userId);

        if (c.moveToFirst()) {
            int keyUserId = c.getColumnIndex(KEY_USER_ID);
            int keyUserName = c.getColumnIndex(KEY_USER_NAME);
            int keyUserSubscriptionType = c.getColumnIndex(KEY_USER_SUBSCRIPTION_TYPE);
            int keyUserPresenceType = c.getColumnIndex(KEY_USER_PRESENCE_TYPE);
            int keyUserPresenceMode = c.getColumnIndex(KEY_USER_PRESENCE_MODE);
            int keyUserPresenceResource = c.getColumnIndex(KEY_USER_PRESENCE_RESOURCE);
            int keyUserPresenceFreeText = c.getColumnIndex(KEY_USER_PRESENCE_FREE_TEXT);
            int keyUserAvatar = c.getColumnIndex(KEY_USER_AVATAR);

            data = new SipSimpleContactData();
            data.setUserId(c.getString(keyUserId));
            data.setUserName(c.getString(keyUserName));
            data.setSubscriptionType(c.getString(keyUserSubscriptionType));
            data.setPresenceType(c.getString(keyUserPresenceType));
            data.setPresenceMode(c.getString(keyUserPresenceMode));
            data.setPresenceResource(c.getString(keyUserPresenceResource));
            data.setFreeText(c.getString(keyUserPresenceFreeText));
            data.setAvatar(c.getString(keyUserAvatar));
        }

        c.close();
        return data;
    }

    /**
     * Inserts one message for the current login and returns its row id or -1. isReceived is stored
     * as 1 or 0, and timestamp is the epoch-millisecond date later used to find this message again
     * in updateMessageState.
     */
    public long createMessage(String userId, String message, long timestamp, boolean isReceived, int state) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, userId);
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, isReceived ? 1 : 0);
        initialValues.put(KEY_MESSAGE_STATE, state);
        initialValues.put(KEY_MESSAGE_BODY, message);
        initialValues.put(KEY_MESSAGE_DATE, timestamp);
        initialValues.put(KEY_LOGIN_NAME, ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName());

        return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
    }

    /**
     * Finds messages by user, current login and exact date, and returns how many rows changed.
     * Every message of that user sharing the same timestamp gets the new state. The timestamp is
     * spliced into the SQL as a quoted literal while the other two values are bound.
     */
    public long updateMessageState(String userId, long timestamp, int newState) {

        ContentValues updateStateValue = new ContentValues();
        updateStateValue.put(KEY_MESSAGE_STATE, newState);
        return mDb.update(DATABASE_TABLE_MESSAGES, updateStateValue, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND "
                + KEY_MESSAGE_DATE + "=\"" + timestamp + "\"",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
    }

    /**
     * Deletes the user's messages older than seven days and returns the user's messages of the current day.
     * 
     * @param userId
     *            - String representing user id.
     * 
     * @return ArrayList<SipSimpleMessage> containing the messages of the current day, oldest first.
     */
    public ArrayList<SipSimpleMessage> getAllUnreadMessagesForUser(String userId) {

        ArrayList<SipSimpleMessage> messages = new ArrayList<SipSimpleMessage>();

        // Purging first means rows past the seven-day cutoff are removed before the day's query
        // runs.
        deleteOldMessages(userId);
        Cursor c = getUnreadMessagesForUserCursor(userId);

        if (c.moveToFirst()) {
            int keyUserId = c.getColumnIndex(KEY_USER_ID);
            int keyFlagMessageReceived = c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED);
            int keyMessageBody = c.getColumnIndex(KEY_MESSAGE_BODY);
            int keyMessageDate = c.getColumnIndex(KEY_MESSAGE_DATE);
            int keyState = c.getColumnIndex(KEY_MESSAGE_STATE);

            do {
                SipSimpleMessage message = new SipSimpleMessage();
                message.setUserId(c.getString(keyUserId));
                // Rows store 1 for received and 0 for sent, so only 1 maps to true.
                message.setReceived(c.getLong(keyFlagMessageReceived) == 1);
                message.setMessage(c.getString(keyMessageBody));
                message.setArchivedTime(c.getLong(keyMessageDate));
                message.setState(c.getInt(keyState));

                messages.add(message);
            } while (c.moveToNext());
        }

        c.close();
        return messages;
    }

    /**
     * Reads every message row regardless of user or login name, in no set order, using the same
     * row mapping as the per-user read.
     */
    @SuppressWarnings("unused")
    /**
     * Method return all saved messages inside database.
     * 
     * @return - ArrayList<SipSimpleMessage> containing all saved messages.
     */
    private ArrayList<SipSimpleMessage> getAllMessages() {

        ArrayList<SipSimpleMessage> messages = new ArrayList<SipSimpleMessage>();

        Cursor c = getAllMessagesCursor();

        if (c.moveToFirst()) {
            int keyUserId = c.getColumnIndex(KEY_USER_ID);
            int keyFlagMessageReceived = c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED);
            int keyMessageBody = c.getColumnIndex(KEY_MESSAGE_BODY);
            int keyMessageDate = c.getColumnIndex(KEY_MESSAGE_DATE);
            int keyState = c.getColumnIndex(KEY_MESSAGE_STATE);

            do {
                SipSimpleMessage message = new SipSimpleMessage();
                message.setUserId(c.getString(keyUserId));
                message.setReceived(c.getLong(keyFlagMessageReceived) == 1);
                message.setMessage(c.getString(keyMessageBody));
                message.setArchivedTime(c.getLong(keyMessageDate));
                message.setState(c.getInt(keyState));

                messages.add(message);
            } while (c.moveToNext());
        }

        c.close();
        return messages;
    }

    /**
     * Projection includes _id and all contact fields except login_name, which is only used in the
     * filter.
     */
    private Cursor getAllContactsCursor() {

        return mDb.query(DATABASE_TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_PRESENCE_TYPE,
                KEY_USER_PRESENCE_MODE, KEY_USER_SUBSCRIPTION_TYPE, KEY_USER_PRESENCE_RESOURCE, KEY_USER_PRESENCE_FREE_TEXT, KEY_USER_AVATAR },
                KEY_LOGIN_NAME + "=?",
                new String[] { String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) },
                null, null, null);
    }

    private Cursor getContactCursor(String userId) {

        return mDb.query(DATABASE_TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_PRESENCE_TYPE,
                KEY_USER_PRESENCE_MODE, KEY_USER_SUBSCRIPTION_TYPE, KEY_USER_PRESENCE_RESOURCE, KEY_USER_PRESENCE_FREE_TEXT, KEY_USER_AVATAR },
                KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) },
                null, null, null);
    }

    /**
     * Builds a query for this user's messages dated after the start of the current day under the
     * current login, oldest first.
     */
    private Cursor getUnreadMessagesForUserCursor(String userId) {

        long timeInMillis = System.currentTimeMillis();
        long differenceInMMillis = 0;

        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // time elapsed since the start of the current day, to the minute
        differenceInMMillis = ((hours * 60) + minutes) * 60 * 1000;

        // Example at 14:30:20: the difference is (14*60+30)*60,000 = 52,200,000 ms, so filter is
        // today's 00:00:20. Seconds and milliseconds of the current minute are not subtracted, and
        // only messages strictly later than that are returned.
        long filter = timeInMillis - differenceInMMillis;

        // User id and login name are bound as arguments; the numeric cutoff is concatenated into
        // the clause as a quoted literal.
        String select = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + ">\"" + filter + "\"";
        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_MESSAGE_BODY, KEY_MESSAGE_DATE, KEY_MESSAGE_STATE
                }, select, new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) },
                null, null, KEY_MESSAGE_DATE + " ASC");
    }

    /**
     * Deletes this user's messages under the current login whose date is strictly earlier than the
     * seven-day cutoff.
     */
    private void deleteOldMessages(String userId) {

        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND " + KEY_MESSAGE_DATE + "<\""
                + getOlderThanSevenDaysFilter() + "\"",
                new String[] { String.valueOf(userId),
                        String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
    }

    /**
     * Returns today's start as computed for the daily query, moved back seven days. At 14:30 that
     * is today's start minus 52,200,000 ms, then minus 604,800,000 ms more, so messages survive
     * until they are more than seven days older than today's start.
     */
    private long getOlderThanSevenDaysFilter() {

        long timeInMillis = System.currentTimeMillis();
        long differenceInMMillis = 0;

        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // start of the current day, to the minute, moved back seven days
        differenceInMMillis = ((hours * 60) + minutes) * 60 * 1000;
        long filter = timeInMillis - differenceInMMillis - SEVEN_DAYS_IN_MILLIS;
        return filter;
    }

    /**
     * Method return all messages saved in database.
     */
    private Cursor getAllMessagesCursor() {

        // No selection and no ordering: all rows of all users and logins come back in whatever
        // order SQLite returns.
        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED, KEY_MESSAGE_BODY, KEY_MESSAGE_DATE,
                KEY_MESSAGE_STATE }, null, null, null, null, null);
    }
}
