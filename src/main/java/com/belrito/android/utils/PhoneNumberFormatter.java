package com.belrito.android.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * Brings phone numbers into one dialable form (E.164) with libphonenumber.
 */
public final class PhoneNumberFormatter {

	private static final String DIALABLE = "[+0-9 ()./-]+";

	private PhoneNumberFormatter() {
	}

	/**
	 * A valid phone number (international, or national in the device's country) comes back in
	 * E.164, e.g. "+1 (555) 010-0123" gives "+15550100123". Anything else, such as an extension,
	 * a SIP URI or a feature code, comes back unchanged.
	 */
	public static String formatNumber(String number) {
		if (number == null || !number.matches(DIALABLE)) {
			return number;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			PhoneNumber parsed = util.parse(number, Locale.getDefault().getCountry());
			if (util.isValidNumber(parsed)) {
				return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
		} catch (NumberParseException e) {
			// not a phone number: keep it as it is
		}
		return number;
	}
}
