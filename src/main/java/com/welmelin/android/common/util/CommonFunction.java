/*
 * Static string helpers: three validators check input against a character-class regex, one helper
 * strips punctuation, and two methods build the XMPP resource id and the version label from string
 * resources. Each validator compiles its pattern on every call and uses matches(), so the whole
 * string must fit. The resource id puts the application version together with the device id, or
 * the device model, passed through SHA1.encrypt.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.util.ReportUtils;
import org.belrito.android.R;

public class CommonFunction {

	public static boolean matcherPhoneNumber(String phoneNumber)
	{
		// Null or empty input counts as a match, so callers using this as validation accept blank
		// fields.
		if (TextUtils.isEmpty(phoneNumber))
		{
			return true;
		}

		// Allows an optional leading plus, then letters and digits only, e.g. "+1a2" matches but
		// "12-3" fails.
		String regx = "\\+?[a-zA-Z0-9]*";
		
		
		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(phoneNumber);
		return m.matches();
	}

	public static boolean matcherCharacters(String phoneNumber)
	{
		if (TextUtils.isEmpty(phoneNumber))
		{
			return true;
		}

		// The hyphen sits last in the class, so it is a literal character and not a range.
		String regx = "\\+?[a-zA-Z0-9._@+~!*-]*";

		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(phoneNumber);

		return m.matches();
	}

	public static boolean matcherCharactersUsernameAndDomain(String phoneNumber)
	{
		if (TextUtils.isEmpty(phoneNumber))
		{
			return true;
		}

		String regx = "\\+?[@a-zA-Z0-9._]*";

		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(phoneNumber);

		return m.matches();
	}

	public static String removeSpecialChar(String str)
	{
		// Every listed character is removed and the result is trimmed, e.g. " a(b). " becomes
		// "ab".
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~!@#?%\u2026\u2026&*()\u2014\u2014+|{}]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	public static boolean compareRegx(String data, String regx)
	{
		Pattern p = Pattern.compile(regx);
		Matcher m = p.matcher(data);
		return m.matches();
	}

	/**
	 * Formulate the string that will be the XMPP resource identifier
	 *
	 * @param context
	 *            Activity context used to access resources
	 * @return Resource identifier
	 */
	public static String generateXmppResourceId(Context context)
	{
		String imeiId = ReportUtils.getDeviceId(context);
		// The device model stands in when no device id is available, so the hash always has an
		// input.
		if (imeiId == null)
		{
			imeiId = Build.MODEL;
		}

		String encryptedImeiId = SHA1.encrypt(imeiId);

		try
		{
			// Format arguments go in order: version first, hashed id second. A missing resource is
			// logged and the method returns null.
			String xmppResourceId = context.getResources().getString(R.string.xmpp_resource_id, ApplicationVersion.getApplicationVersion(context),
					encryptedImeiId);
			return xmppResourceId;
		}
		catch (Resources.NotFoundException nfException)
		{
			Log.e(Log.getTagClient(CommonFunction.class), "", nfException);
		}
		return null;
	}
	
	public static CharSequence getFormattedVersionString(Context context)
	{
		String formmatVersion = context.getString(R.string.app_copyright_version) + " " + ApplicationVersion.getApplicationVersion(context);
		String clientBrandableVersion = context.getString(R.string.customer_code);
		
		if (!TextUtils.isEmpty(clientBrandableVersion))
		{
			formmatVersion += "-" + clientBrandableVersion;
		}
		
		return formmatVersion;
	}

}
