package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The agent unavailable codes of the user's group, in server order.
 */
public class CallCenterUnavailableCodesData {

	/**
	 * One code, its description and whether agents may choose it now.
	 */
	public static class UnavailableCode {
		private final String code;
		private final String description;
		private final boolean active;

		public UnavailableCode(String code, String description, boolean active) {
			this.code = code;
			this.description = description;
			this.active = active;
		}

		public String getCode() {
			return code;
		}

		public String getDescription() {
			return description;
		}

		public boolean isActive() {
			return active;
		}
	}

	private ArrayList<UnavailableCode> codes = new ArrayList<UnavailableCode>();

	public ArrayList<UnavailableCode> getCodes() {
		return codes;
	}
}
