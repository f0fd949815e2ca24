/*
 * Describes one call log entry or voice message. The type code decides which CallLogData list
 * takes the entry, and isMissed, isReceived and isPlaced each compare it with one of the three
 * constants.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.Date;

/**
 * One call log entry (or voice message, which also tells whether it was read). The type is 32
 * for missed, 64 for received and 128 for placed calls.
 */
public class CallLogInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_MISSED = 32;
	public static final int TYPE_RECEIVED = 64;
	public static final int TYPE_PLACED = 128;

	private String number;
	private String name;
	/**
	 * Null when the time was missing or unreadable; CallLogData.getAllCallLogs sorts such entries
	 * after all timed ones.
	 */
	private Date time;
	private String id;
	/**
	 * Stays 0 for the voice messages XsiParser builds, since they get no type; all three checks
	 * then return false, and addCallLog would drop such an entry.
	 */
	private int type;
	private boolean read;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isMissed() {
		return type == TYPE_MISSED;
	}

	public boolean isReceived() {
		return type == TYPE_RECEIVED;
	}

	public boolean isPlaced() {
		return type == TYPE_PLACED;
	}
}
