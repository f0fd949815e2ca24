package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The user's call logs, kept per type as the server lists them.
 */
public class CallLogData {

	private ArrayList<CallLogInfo> missedCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> placedCallLogs = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> receivedCallLogs = new ArrayList<CallLogInfo>();

	/**
	 * Adds the entry to the list of its type; an entry of no known type is dropped.
	 */
	public void addCallLog(CallLogInfo info) {
		if (info.isMissed()) {
			missedCallLogs.add(info);
		} else if (info.isPlaced()) {
			placedCallLogs.add(info);
		} else if (info.isReceived()) {
			receivedCallLogs.add(info);
		}
	}

	public ArrayList<CallLogInfo> getMissedCallLogs() {
		return missedCallLogs;
	}

	public ArrayList<CallLogInfo> getPlacedCallLogs() {
		return placedCallLogs;
	}

	public ArrayList<CallLogInfo> getReceivedCallLogs() {
		return receivedCallLogs;
	}

	/**
	 * All entries in a new list, newest first; entries without a time go last.
	 */
	public ArrayList<CallLogInfo> getAllCallLogs() {
		ArrayList<CallLogInfo> all = new ArrayList<CallLogInfo>(missedCallLogs);
		all.addAll(placedCallLogs);
		all.addAll(receivedCallLogs);
		Collections.sort(all, new Comparator<CallLogInfo>() {
			@Override
			public int compare(CallLogInfo a, CallLogInfo b) {
				if (a.getTime() == null || b.getTime() == null) {
					return a.getTime() == null ? (b.getTime() == null ? 0 : 1) : -1;
				}
				return b.getTime().compareTo(a.getTime());
			}
		});
		return all;
	}
}
