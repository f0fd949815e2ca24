/*
 * Keeps one account's chat history, roster cache and group chat rooms in a single SQLite database,
 * with every query scoped to the owner JID passed to the constructor. Roster and room writes are
 * upserts: an update keyed on (owner, id) runs first, and an insert follows only when no row
 * matched. Messages are pruned by their archived time on each insert and filtered by the same
 * seven-day cutoff on load. All public methods are synchronized on the adapter, so one instance
 * serialises its own reads and writes.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.xmpp.android.core.XmppRoom;

import java.util.ArrayList;

/**
 * SQLite store of the XMPP client: chat messages, the roster cache with vCard data, and the
 * group chat rooms. Every row belongs to the account (owner JID) the adapter was opened for.
 * Messages older than seven days are neither loaded nor kept.
 */
public class ChatDbAdapter extends SQLiteOpenHelper {

    private static final String DB_NAME = "xmpp_chat.db";
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000;

    private static final String MESSAGES = "messages";
    private static final String CONTACTS = "contacts";
    private static final String ROOMS = "rooms";

    /**
     * Account JID that scopes every query, update and delete here except the pruning in
     * insertMessage.
     */
    private final String owner;

    public ChatDbAdapter(Context context, String owner) {
	// Schema version 1; SQLiteOpenHelper calls onCreate only when the database file does not exist
	// yet.
	super(context, DB_NAME, null, 1);
	this.owner = owner;
    }

    /**
     * Time in ms before which messages count as older than seven days.
     */
    public static long getOlderThanSevenDaysFilter() {
	return System.currentTimeMillis() - SEVEN_DAYS;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// room is NULL for one-to-one messages and holds the room JID for group chat; archived is a
	// time in ms, and received is stored as 0 or 1.
	db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL,"
		+ " partner TEXT, room TEXT, user_id TEXT, body TEXT, archived INTEGER, received INTEGER, packet_id TEXT)");
	// The composite key allows one row per contact per account, so the same JID can be cached for
	// several owners.
	db.execSQL("CREATE TABLE " + CONTACTS + " (owner TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT,"
		+ " type TEXT, sip_uri TEXT, avatar BLOB, PRIMARY KEY (owner, user_id))");
	db.execSQL("CREATE TABLE " + ROOMS + " (owner TEXT NOT NULL, jid TEXT NOT NULL, name TEXT, type TEXT,"
		+ " PRIMARY KEY (owner, jid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- roster cache

    public synchronized ArrayList<DBContact> loadContacts() {
	return queryContacts("owner=?", new String[] { owner });
    }

    public synchronized DBContact getContact(String userId) {
	ArrayList<DBContact> list = queryContacts("owner=? AND user_id=?",
		new String[] { owner, userId });
	// Returns null when the contact is not cached; the key makes more than one row impossible.
	return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<DBContact> queryContacts(String where, String[] args) {
	ArrayList<DBContact> result = new ArrayList<DBContact>();
	// Rows come back sorted by user_id, and the column order must match the DBContact constructor
	// arguments.
	Cursor c = getReadableDatabase().query(CONTACTS,
		new String[] { "user_id", "name", "type", "sip_uri" }, where, args,
		null, null, "user_id");
	try {
	    while (c.moveToNext()) {
		result.add(new DBContact(c.getString(0), c.getString(1), c
			.getString(2), c.getString(3)));
	    }
	} finally {
	    c.close();
	}
	return result;
    }

    /**
     * Inserts the entry or updates its name and type, keeping its vCard data.
     */
    public synchronized void putContact(String userId, String name, String type) {
	ContentValues values = new ContentValues();
	values.put("name", name);
	values.put("type", type);
	// Only name and type are in the update, so sip_uri and avatar survive; owner and user_id are
	// added only for the insert taken when the update matched no row.
	if (update(CONTACTS, values, "owner=? AND user_id=?", userId) == 0) {
	    values.put("owner", owner);
	    values.put("user_id", userId);
	    getWritableDatabase().insert(CONTACTS, null, values);
	}
    }

    public synchronized void updateSubscriptionType(String userId, String type) {
	ContentValues values = new ContentValues();
	values.put("type", type);
	// Changes nothing when the contact has no cached row, since no row is inserted here.
	update(CONTACTS, values, "owner=? AND user_id=?", userId);
    }

    public synchronized void updateVCard(String userId, String sipUri, byte[] avatar) {
	ContentValues values = new ContentValues();
	values.put("sip_uri", sipUri);
	values.put("avatar", avatar);
	// Like updateSubscriptionType, this only touches an existing row; a vCard for an uncached
	// contact is dropped.
	update(CONTACTS, values, "owner=? AND user_id=?", userId);
    }

    public synchronized byte[] getAvatar(String userId) {
	Cursor c = getReadableDatabase().query(CONTACTS, new String[] { "avatar" },
		"owner=? AND user_id=?", new String[] { owner, userId }, null, null, null);
	try {
	    // Null when no row exists for this user.
	    return c.moveToFirst() ? c.getBlob(0) : null;
	} finally {
	    c.close();
	}
    }

    public synchronized void deleteContact(String userId) {
	getWritableDatabase().delete(CONTACTS, "owner=? AND user_id=?",
		new String[] { owner, userId });
    }

    // ---- messages

    public synchronized void insertMessage(String partner, String room, DBMessage msg) {
	SQLiteDatabase db = getWritableDatabase();
	// Pruning runs before every insert and has no owner clause, so old messages of every account
	// in the file are removed; with now = T, rows whose archived time is below T - 604,800,000 go.
	db.delete(MESSAGES, "archived<?",
		new String[] { Long.toString(getOlderThanSevenDaysFilter()) });
	ContentValues values = new ContentValues();
	values.put("owner", owner);
	values.put("partner", partner);
	values.put("room", room);
	values.put("user_id", msg.getUserId());
	values.put("body", msg.getMessage());
	values.put("archived", msg.getArchivedTime());
	values.put("received", msg.isReceived() ? 1 : 0);
	values.put("packet_id", msg.getPacketId());
	db.insert(MESSAGES, null, values);
    }

    /**
     * The last seven days of a one-to-one chat (room null) or of a room, oldest first.
     */
    public synchronized ArrayList<DBMessage> loadMessages(String partner, String room) {
	// With room null, the partner must match and room must be NULL, so room messages never mix
	// into a one-to-one chat; with a room, partner is ignored.
	String where = room == null ? "owner=? AND partner=? AND room IS NULL AND archived>=?"
		: "owner=? AND room=? AND archived>=?";
	String[] args = { owner, room == null ? partner : room,
		Long.toString(getOlderThanSevenDaysFilter()) };
	ArrayList<DBMessage> result = new ArrayList<DBMessage>();
	Cursor c = getReadableDatabase().query(MESSAGES,
		new String[] { "user_id", "body", "archived", "received", "packet_id" },
		where, args, null, null, "archived, _id");
	try {
	    while (c.moveToNext()) {
		DBMessage m = new DBMessage();
		m.setUserId(c.getString(0));
		m.setMessage(c.getString(1));
		m.setArchivedTime(c.getLong(2));
		m.setReceived(c.getInt(3) != 0);
		m.setPacketId(c.getString(4));
		result.add(m);
	    }
	} finally {
	    c.close();
	}
	return result;
    }

    public synchronized void deleteMessages(String partner) {
	// Only one-to-one messages go; room messages with this partner stay.
	getWritableDatabase().delete(MESSAGES, "owner=? AND partner=? AND room IS NULL",
		new String[] { owner, partner });
    }

    public synchronized void deleteRoomMessages(String room) {
	getWritableDatabase().delete(MESSAGES, "owner=? AND room=?",
		new String[] { owner, room });
    }

    // ---- rooms

    /**
     * A null name keeps the stored one.
     */
    public synchronized void putRoom(String jid, String name, String type) {
	ContentValues values = new ContentValues();
	// Leaving name out of the values keeps the stored name on update; on insert a null name leaves
	// the column NULL.
	if (name != null) {
	    values.put("name", name);
	}
	values.put("type", type);
	if (update(ROOMS, values, "owner=? AND jid=?", jid) == 0) {
	    values.put("owner", owner);
	    values.put("jid", jid);
	    getWritableDatabase().insert(ROOMS, null, values);
	}
    }

    public synchronized void deleteRoom(String jid) {
	getWritableDatabase().delete(ROOMS, "owner=? AND jid=?", new String[] { owner, jid });
    }

    public synchronized ArrayList<XmppRoom> loadRooms(String jid) {
	ArrayList<XmppRoom> result = new ArrayList<XmppRoom>();
	// A null jid returns all of the owner's rooms sorted by jid, otherwise at most one room.
	Cursor c = getReadableDatabase().query(ROOMS, new String[] { "jid", "name", "type" },
		jid == null ? "owner=?" : "owner=? AND jid=?",
		jid == null ? new String[] { owner } : new String[] { owner, jid },
		null, null, "jid");
	try {
	    while (c.moveToNext()) {
		XmppRoom room = new XmppRoom();
		room.setRoomJid(c.getString(0));
		room.setRoomName(c.getString(1));
		room.setRoomType(c.getString(2));
		result.add(room);
	    }
	} finally {
	    c.close();
	}
	return result;
    }

    private int update(String table, ContentValues values, String where, String id) {
	// The arguments are always owner then id, so every where clause passed in must have exactly
	// two placeholders in that order.
	return getWritableDatabase().update(table, values, where, new String[] { owner, id });
    }
}
