package com.belrito.android.common.calls;

import java.util.ArrayList;

/**
 * Keeps the open calls in the order they were added, looked up by call id. Every method locks
 * the holder, so native callback threads and the UI thread can use it together.
 */
public class CallInfoHolder {

	private final ArrayList<Call> calls = new ArrayList<Call>();

	/**
	 * A call with the same id replaces the stored one in its place.
	 */
	public synchronized void addCall(Call call) {
		for (int i = 0; i < calls.size(); i++) {
			if (calls.get(i).getId() == call.getId()) {
				calls.set(i, call);
				return;
			}
		}
		calls.add(call);
	}

	public synchronized void removeCall(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			calls.remove(call);
		}
	}

	/**
	 * Returns null when no call has this id.
	 */
	public synchronized Call getCall(int callId) {
		for (Call call : calls) {
			if (call.getId() == callId) {
				return call;
			}
		}
		return null;
	}

	/**
	 * The holder's own list, not a copy; callers that iterate while calls may change clone it.
	 */
	public synchronized ArrayList<Call> getCallsList() {
		return calls;
	}
}
