package com.belrito.android.common.utils;

import com.belrito.android.utils.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.util.Arrays;
import java.util.Comparator;

/**
 * DNS SRV lookups for the native SIP stack.
 */
public final class DnsSrvUtils {

	private static final String TAG = Log.getTagClient(DnsSrvUtils.class);

	private DnsSrvUtils() {
	}

	/**
	 * Looks up _service._proto.domain. The result, handed to native code, is a String[] with one
	 * "priority weight port target" entry per record (target without the final dot), lowest
	 * priority first and, within one priority, highest weight first. No record gives an empty
	 * array.
	 */
	public static Object resolveSRV(String service, String proto, String domain) {
		String name = "_" + service + "._" + proto.toLowerCase() + "." + domain;
		Record[] records = null;
		try {
			Lookup lookup = new Lookup(name, Type.SRV);
			records = lookup.run();
			if (lookup.getResult() != Lookup.SUCCESSFUL) {
				Log.d(TAG, "SRV " + name + ": " + lookup.getErrorString());
			}
		} catch (TextParseException e) {
			Log.e(TAG, "SRV " + name, e);
		}
		if (records == null) {
			return new String[0];
		}
		SRVRecord[] srv = new SRVRecord[records.length];
		for (int i = 0; i < records.length; i++) {
			srv[i] = (SRVRecord) records[i];
		}
		Arrays.sort(srv, new Comparator<SRVRecord>() {
			@Override
			public int compare(SRVRecord a, SRVRecord b) {
				return a.getPriority() != b.getPriority() ? a.getPriority() - b.getPriority()
						: b.getWeight() - a.getWeight();
			}
		});
		String[] result = new String[srv.length];
		for (int i = 0; i < srv.length; i++) {
			result[i] = srv[i].getPriority() + " " + srv[i].getWeight() + " " + srv[i].getPort() + " "
					+ srv[i].getTarget().toString(true);
		}
		return result;
	}
}
